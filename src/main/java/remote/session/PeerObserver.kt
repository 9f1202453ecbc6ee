/*
 * Relays WebRTC peer-connection callbacks into a RemoteSession, but only while this observer's
 * generation equals the session's current generation, so events from a replaced connection are
 * dropped. ICE events complete the session's cancelSignal and answerReady deferreds. Track arrival
 * stores the video track. Connection-state changes rewrite mediaState and start or replace the
 * stats polling job. Callbacks the session does not use are no-ops.
 */
package remote.session

import app.remote.ui.StatsPollingCoroutine
import kotlinx.coroutines.launch
import remote.session.RemoteSession.Companion.markReached
import remote.session.RemoteSession.Companion.reportSourceFailure
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoTrack

internal class PeerObserver(
    private val generation: Int,
    private val session: RemoteSession,
) : PeerConnection.Observer {
    override fun onAddStream(stream: MediaStream) = Unit
    override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onRemoveStream(stream: MediaStream) = Unit
    override fun onRenegotiationNeeded() = Unit
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

    /**
     * Only COMPLETE completes cancelSignal; NEW and GATHERING leave it untouched.
     */
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        val current = session.generation.get()
        if (generation != current) return
        if (newState == PeerConnection.IceGatheringState.COMPLETE) session.cancelSignal.complete(Unit)
    }

    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
        // Also ignored while session.active is set, so no track or state is written then.
        if (generation != session.generation.get() || session.active) return
        // Non-video tracks, such as audio, return here and leave mediaState unchanged.
        val videoTrack = receiver.track() as? VideoTrack ?: return
        session.videoTrack = videoTrack
        val current = session.mediaState.value
        // While a source is still to be chosen, the track is kept on the session but withheld from
        // mediaState: videoTrack is null and status is SELECT SOURCE. Otherwise the track is
        // published with status VIDEO RECEIVED.
        session.mediaState.value = current.copy(
            status = if (current.awaitingSourceSelection) "SELECT SOURCE" else "VIDEO RECEIVED",
            videoTrack = if (current.awaitingSourceSelection) null else videoTrack,
        )
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        val current = session.generation.get()
        if (generation != current) return
        // A relay candidate means a TURN path is available
        if (candidate.sdp.contains(" typ relay ")) {
            // Later relay candidates find the deferred already completed and change nothing.
            if (!session.answerReady.isCompleted) session.answerReady.complete(Unit)
        }
    }
    override fun onDataChannel(channel: DataChannel) = Unit

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        val currentSession = session
        val state = currentSession.mediaState
        val current = currentSession.generation.get()
        if (generation == current) {
            val current = state.value
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    markReached(currentSession, ConnectionStage.ICE_DTLS_CONNECTED)
                    // controlReady picks the label: true gives "VIDEO + CONTROL", false gives
                    // "VIDEO CONNECTED". Any earlier error is cleared.
                    state.value = current.copy(status = if (current.controlReady) "VIDEO + CONTROL" else "VIDEO CONNECTED", connected = true, error = null)
                    // With no peerConnection, the state update above stays but no stats polling
                    // starts.
                    val connection = currentSession.peerConnection ?: return
                    // The previous polling job is cancelled before the launch, so a repeated
                    // CONNECTED replaces the poller rather than adding a second one.
                    currentSession.dataState?.cancel(null)
                    currentSession.dataState = currentSession.coroutineScope.launch { StatsPollingCoroutine(generation).pollPeerStats(currentSession, connection) }
                }

                // Only the connection and first-frame flags reset; controlReady and error are
                // kept.
                PeerConnection.PeerConnectionState.DISCONNECTED ->
                    state.value = current.copy(status = "RECONNECTING", connected = false, decodedFirstFrame = false)

                PeerConnection.PeerConnectionState.FAILED,
                PeerConnection.PeerConnectionState.CLOSED -> {
                    // FAILED reports HOST_UNAVAILABLE and sets a new error message. CLOSED reports
                    // CANCELLED and keeps current.error. In both cases status becomes the enum
                    // name, such as "FAILED", and all readiness flags are cleared.
                    reportSourceFailure(currentSession, if (newState == PeerConnection.PeerConnectionState.FAILED) RemoteSourceErrorCode.HOST_UNAVAILABLE else RemoteSourceErrorCode.CANCELLED)
                    state.value = current.copy(
                        status = newState.name,
                        connected = false,
                        controlReady = false,
                        decodedFirstFrame = false,
                        error = if (newState == PeerConnection.PeerConnectionState.FAILED) "WebRTC连接失败" else current.error,
                    )
                }

                else -> Unit
            }
        }
    }
}

package app.session

import android.os.SystemClock
import app.net.PreviewTunnel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import org.webrtc.DataChannel
import org.webrtc.VideoTrack

// Kotlin forms of RemoteSessionController's standby, renderer and preview-channel coroutines (the
// Java SuspendLambda classes ConnectionStarter, RemoteVideoRenderCheck, ChannelStateCheck and
// PreviewChannelOpener are their compiler output).

/**
 * Prepares a standby peer when no session or peer connection exists: a fresh standby deferred and, with
 * [useDecoder], a decoder prepared from the same start time. Otherwise Pair(null, null).
 */
fun RemoteSessionController.connectionStarter(
    startedAt: Long,
    useDecoder: Boolean,
    hevc: Boolean,
): suspend CoroutineScope.() -> Pair<CompletableDeferred<Unit>?, DecoderPreparation?> = {
    var deferred: CompletableDeferred<Unit>? = null
    var decoderPreparation: DecoderPreparation? = null
    if (currentSession == null && peerConnection == null) {
        resetPendingState()
        // The new deferred replaces any previous standbyJob without touching it.
        deferred = CompletableDeferred()
        standbyJob = deferred
        standbyStartedAt = startedAt
        if (useDecoder) {
            decoderPreparation = createHevcDecoder(startedAt, hevc, null)
        }
    }
    Pair(deferred, decoderPreparation)
}

/** Records the first render callback's latency while [track] is still the session's remote video track. */
fun RemoteSessionController.remoteVideoRenderCheck(
    sessionId: Long,
    track: VideoTrack,
    callbackTime: Long,
): suspend CoroutineScope.() -> Unit = {
    // The session check runs before the stale-track check.
    requireSession(sessionId)
    if (remoteVideoTrack != track) {
        throw IllegalStateException("kernel-stale-renderer")
    }
    val latency = SessionValidator.inRangeOrNull(callbackTime, lastGeneration, SystemClock.elapsedRealtime())
    if (latency != null) {
        val value = sessionState.value
        // Only the first render callback is recorded.
        if (value.firstRenderCallbackMs == null) {
            sessionState.value = value.copy(firstRenderCallbackMs = latency)
        }
    }
}

/**
 * Follows a preview channel's state while [sender] still owns it: OPEN tells the tunnel, CLOSING/CLOSED release it.
 * DataChannelObserver launches it on each state change.
 */
suspend fun RemoteSessionController.checkChannelState(
    channel: DataChannel,
    sender: DataChannelSender,
    tunnel: PreviewTunnel,
) {
    if (channelOwners[channel]?.first == sender) {
        when (channel.state()) {
            DataChannel.State.OPEN -> tunnel.onChannelOpen()
            DataChannel.State.CLOSING, DataChannel.State.CLOSED -> releaseChannelObserver(channel)
            else -> {}
        }
    }
}

/**
 * Opens an ordered preview stream channel for [tunnel] (at most 32 tracked channels) and returns its sender; the
 * preview session's handle calls it for each local connection.
 */
suspend fun RemoteSessionController.openPreviewChannel(
    permit: Permit,
    tunnel: PreviewTunnel,
): DataChannelSender {
    if (isCurrent(permit) && terminalMode && sessionState.value.transportConnected) {
        if (channelOwners.size >= 32) {
            throw IllegalStateException("too-many-streams")
        }
        val connection = peerConnection
        if (connection != null) {
            val init = DataChannel.Init()
            init.ordered = true
            val channel = connection.createDataChannel("codow-preview-stream-v1", init)
                ?: throw IllegalArgumentException("kernel-preview-channel")
            val pair = Pair(DataChannelSender(this@openPreviewChannel, channel), tunnel)
            // Recorded before the observer is attached, so callbacks find this sender as owner.
            channelOwners[channel] = pair
            channel.registerObserver(DataChannelObserver(tunnel, this@openPreviewChannel, channel, pair.first))
            // A channel already OPEN at creation gets its open notice here.
            if (channel.state() == DataChannel.State.OPEN) {
                tunnel.onChannelOpen()
            }
            return pair.first
        }
    }
    throw IllegalStateException("kernel-preview-retired")
}

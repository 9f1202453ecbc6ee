package app.session

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver

/** The video source that the host last reported: its selection, name and size (width, height). */
class SampledSource {
    @Volatile
    var selection = VideoSourceSelection.UNKNOWN
    @Volatile
    var sourceName: String? = null
    @Volatile
    var sourceSize: IntArray? = null
}

/** Whether the UI offers control over the picture: the permit grants input.control and the session is not view-only. */
class ControlOverlay {
    @Volatile
    var controlAllowed = false
        private set

    fun update(allowed: Boolean) {
        controlAllowed = allowed
    }
}

/** The permit that a session's requests go out under, with the last request, its reply and the last failure. */
class PermitGate {
    @Volatile
    var permit: Permit? = null
    @Volatile
    var lastRequest: JsonObject? = null
    @Volatile
    var lastReply: JsonObject? = null
    @Volatile
    var lastFailure: String? = null
}

/** When an outage clock started (elapsedRealtime). */
data class RetryDelay(val startedAt: Long)

/** When a channel was opened (elapsedRealtime). */
data class ChannelOpenTime(val at: Long)

/** Publishes the current permit's capabilities for the UI, input.control only while the overlay allows control. */
fun RemoteSessionController.publishCapabilities() {
    val permit = currentSession
    grantedCapabilities.value = permit?.capabilities
        ?.filterTo(LinkedHashSet()) { it != "input.control" || overlayController.controlAllowed }
        ?: emptySet()
}

/**
 * Takes the parked standby peer for the session of [generation]: it is handed over when it is open and was set up
 * for the same kind of session ([receiver]: video; else data only), else closed. A guess: the first commit does not
 * show how a standby peer is matched; [hevc] is matched by the decoder check that follows.
 */
@Suppress("UNUSED_PARAMETER")
internal fun RemoteSessionController.reclaimStandbyPeer(generation: Long, receiver: Boolean, hevc: Boolean): PeerSession? {
    val parked = lastFrameAt ?: return null
    lastFrameAt = null
    if (parked.closed == true || parked.isCaller != receiver) {
        RemoteSessionController.closePeer(parked)
        return null
    }
    return parked
}

/** Starts preparing the decoder of [plan] off the main thread, for the session in progress. */
fun RemoteSessionController.applyDecoder(plan: DecoderPreparation) {
    decoderPeerId = currentSession?.binding?.generation
    scope.launch(ioDispatcher) {
        runCatching { plan.decoderFactory.prepare(plan.format, plan.size[0], plan.size[1], plan.ticket) }
    }
}

/**
 * Adds the receive-only video transceiver that the receive offer needs (one m=video, a=recvonly) and returns the
 * profile-level-id to put on its H.264 lines with the peer's politeness. Both are guesses: the profile-level-id is
 * blank (the first commit hides the two values finishSdp accepts), politeness unknown (null).
 */
@Suppress("UNUSED_PARAMETER")
fun RemoteSessionController.configureReceiveCodecs(peer: PeerConnection, hevc: Boolean): Pair<String, Boolean?> {
    peer.addTransceiver(
        MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
        RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
    )
    return Pair("", null)
}

/**
 * While [permit] is current on [peer]: when the transport comes back after an outage in a stream that already
 * decoded, the host is asked to restart the viewport so that a key frame follows (a guess at what recovery means).
 */
suspend fun RemoteSessionController.watchMediaRecovery(permit: Permit, peer: PeerConnection) {
    var wasConnected = sessionState.value.transportConnected
    sessionState.takeWhile { isCurrent(permit) && peerConnection === peer }.collect { state ->
        if (state.transportConnected && !wasConnected && state.firstDecodedMs != null) {
            retryCount++
            controlChannel?.let { sendRestartViewport(it, permit) }
        }
        wasConnected = state.transportConnected
    }
}

/**
 * Sets up the session's peer for [permit] (PeerSessionSetup) and returns the local offer SDP that goes to the host
 * in session-init. The connect passes its relay flag as [receiver] and its 4K flag as [hevc] (the argument order of
 * the first commit's call; the reading is a guess).
 */
suspend fun RemoteSessionController.sendOffer(
    permit: Permit,
    iceServers: List<PeerConnection.IceServer>,
    receiver: Boolean,
    hevc: Boolean,
    onConnected: (polite: Boolean?) -> Unit,
    onReady: () -> Unit,
): String = kotlinx.coroutines.coroutineScope {
    PeerSessionSetup(this@sendOffer, permit, receiver, iceServers, hevc, onConnected, onReady)(this)
}

package app.session

import android.util.Log
import java.nio.ByteBuffer
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import org.webrtc.DataChannel

/*
 * The receiver side of the control channel (DataChannelObserver4): what the controller, as the receiver of the
 * host's stream, sends when the channel opens (its capabilities, and a viewport restart for a stream that already
 * runs) and afterwards (the latest media feedback sample, as the buffer allows). The frame names and fields that
 * the first commit does not hold are guesses, each marked below.
 */

/** The body of the error that a rejected control message gets. */
@Serializable
data class ErrorResponse(val error: String)

/** Most bytes that may wait in a control channel's buffer before an error or sample is held back. */
private const val CONTROL_BUFFER_CAP = 65_536L

/** Logs why the control channel ended; [streamOpen] says whether it had opened first. */
internal fun sendError(message: String, streamOpen: Boolean) {
    Log.w("CodowSession", if (streamOpen) message else "$message (before it opened)")
}

/**
 * Sends [bytes] as the error reply to a rejected message. Returns true when it could not go out (the channel is
 * not open or its buffer is over the cap), in which case the caller closes the session (a guess from the name).
 */
internal fun sendErrorCapped(channel: DataChannel, bytes: ByteArray): Boolean {
    if (channel.state() != DataChannel.State.OPEN || channel.bufferedAmount() > CONTROL_BUFFER_CAP) return true
    return !channel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
}

/** The permit of the session in progress, as the receiver sampler checks it. */
val RemoteSessionController.permit: Permit? get() = currentSession

/** Whether the session's control channel has opened. */
val RemoteSessionController.streamOpen: Boolean get() = sessionState.value.controlOpen

/** Whether the session's video already runs (a frame has been decoded), as on a reused peer. */
val RemoteSessionController.running: Boolean get() = sessionState.value.firstDecodedMs != null

/** Ends the session's channels; with [failed] the session fails with kernel-control-closed. */
fun RemoteSessionController.close(failed: Boolean) {
    if (failed) failSession("kernel-control-closed") else closeChannels()
}

private fun RemoteSessionController.sendControl(channel: DataChannel, frame: kotlinx.serialization.json.JsonObject): Boolean =
    channel.state() == DataChannel.State.OPEN && channel.bufferedAmount() <= CONTROL_BUFFER_CAP &&
        channel.send(DataChannel.Buffer(ByteBuffer.wrap(frame.toString().toByteArray(Charsets.UTF_8)), false))

/**
 * The control channel of [permit] is open: the session records it ([KernelRtcState.controlOpen], [pendingReply])
 * (starting its media-state poll) and tells the host which codecs the receiver decodes. The "ReceiverCapabilities" frame is a guess (its fields
 * follow the ViewCommand beside it; the codecs are those FilteringDecoderFactory offers).
 */
internal fun RemoteSessionController.sendCapabilities(channel: DataChannel, permit: Permit) {
    if (!isCurrent(permit)) return
    sessionState.value = sessionState.value.copy(controlOpen = true)
    pendingReply?.complete(Unit)
    // The media-state poll runs from the control channel's opening for as long as the permit is current.
    scope.launch { MediaStateLoop(this@sendCapabilities, permit).stateLoop() }
    val binding = permit.binding
    sendControl(channel, buildJsonObject {
        put("version", 1)
        put("type", "ReceiverCapabilities")
        put("sessionId", binding.sessionId)
        put("generation", binding.generation)
        put("nonce", binding.nonce)
        put("codecs", buildJsonArray { add("h264"); add("h265") })
    })
}

/**
 * A reused peer whose stream already runs: the host is asked to restart the viewport of the current source, so
 * that a key frame for the new channel follows. The "restart-viewport" view command is a guess.
 */
internal fun RemoteSessionController.sendRestartViewport(channel: DataChannel, permit: Permit) {
    if (!isCurrent(permit)) return
    val state = sessionState.value
    val sequence = outboundSequence + 1
    outboundSequence = sequence
    val data = SessionValidator.buildViewCommand(
        permit.binding, sequence, "restart-viewport", state.sourceId, state.sourceEpoch, null, null, null, null,
    )
    if (channel.state() == DataChannel.State.OPEN) channel.send(DataChannel.Buffer(ByteBuffer.wrap(data), false))
}

/**
 * Media feedback for the host (StatsPollingCoroutine): it replaces any sample not sent yet and goes out as a
 * media-feedback view command once the control channel can take it. False when [permit] is stale.
 */
fun RemoteSessionController.applyFeedback(permit: Permit, feedback: ReceiverFeedback): Boolean {
    if (!isCurrent(permit)) return false
    latestFeedback = feedback
    val channel = inputDataChannel ?: return true
    scope.launch { sendLatestSample(channel, permit) }
    return true
}

/** Sends the feedback sample waiting in [RemoteSessionController.latestFeedback], if the channel can take it now. */
internal fun RemoteSessionController.sendLatestSample(channel: DataChannel, permit: Permit) {
    if (!isCurrent(permit) || channel !== inputDataChannel) return
    val feedback = latestFeedback ?: return
    if (channel.state() != DataChannel.State.OPEN || channel.bufferedAmount() > CONTROL_BUFFER_CAP) return
    latestFeedback = null
    val sequence = outboundSequence + 1
    outboundSequence = sequence
    val data = SessionValidator.buildViewCommand(
        permit.binding, sequence, "media-feedback", null, null, null, null, null, null, receiver = feedback.toJson(),
    )
    if (!channel.send(DataChannel.Buffer(ByteBuffer.wrap(data), false))) latestFeedback = feedback
}

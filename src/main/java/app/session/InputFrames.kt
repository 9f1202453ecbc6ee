package app.session

import android.os.SystemClock
import java.nio.ByteBuffer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.webrtc.DataChannel

/**
 * The session and source that an input event was aimed at; input for another permit, or for a source epoch that
 * a switch has replaced, is refused ([prepareInput]). The fields are a guess from DeltaReportSuspend, which keys
 * coalesced wheel input by target.
 */
data class InputTarget(val permit: Permit, val sourceId: String, val sourceEpoch: Long)

/** Wheel input that has not gone out yet: its target and body without the delta, the summed delta, and since when. */
class WheelAccumulation(val key: Pair<InputTarget, JsonObject>, val delta: Int, val startedAtMs: Long)

/**
 * Sequences of pointer input that went out but stopped waiting for their InputAck (the ack window passed);
 * an ack that arrives for one of them within [WINDOW_MS] is still accepted, once.
 */
class PointerAckWindow {
    private val abandoned = java.util.concurrent.ConcurrentHashMap<Long, Long>()

    fun remember(sequence: Long, nowMs: Long) {
        abandoned[sequence] = nowMs
    }

    fun acceptsAck(sequence: Long, nowMs: Long): Boolean {
        val at = abandoned.remove(sequence) ?: return false
        return nowMs - at in 0L..WINDOW_MS
    }

    companion object {
        /** How long a late ack is still accepted (a guess: no caller gives it). */
        const val WINDOW_MS = 5_000L

        /** How long a pointer input waits for its ack before the next one goes out anyway (a guess). */
        const val ACK_WAIT_MS = 250L
    }
}

/**
 * Checks that an input event may go out: [target]'s permit is the session in progress and grants control, the
 * control channel is open, the session has not failed, and the target's source epoch is the current one with no
 * switch under way. [message] carries the input's "kind" and its "body" object.
 */
internal fun RemoteSessionController.prepareInput(target: InputTarget, message: JsonObject) {
    check(isCurrent(target.permit)) { "kernel-stale-session" }
    check(StatusMapper.hasControlPermission(target.permit.capabilities, terminalMode)) { "kernel-input-not-granted" }
    val state = sessionState.value
    check(state.error == null && state.controlOpen) { "kernel-control-unavailable" }
    check(state.sourceEpoch == target.sourceEpoch && state.sourceId == target.sourceId && !state.sourceSwitching) {
        "kernel-input-stale-source"
    }
    require(message["kind"]?.jsonPrimitive?.isString == true && message["body"] is JsonObject)
}

/**
 * Frames [message] as an Input control message (version 1, the permit's binding, the next outbound sequence and
 * the target's source) and sends it on the control channel; its InputAck completes the deferred in
 * [RemoteSessionController.pendingInputs]. Returns the sequence, or null when the channel refused it. The frame's
 * field names follow the InputAck that answers it and the ViewCommand beside it (a guess).
 */
internal fun RemoteSessionController.sendInputFrame(target: InputTarget, message: JsonObject): Long? {
    val channel = inputDataChannel ?: return null
    if (channel.state() != DataChannel.State.OPEN || channel.bufferedAmount() > 65536) return null
    val binding = target.permit.binding
    val sequence = outboundSequence + 1
    outboundSequence = sequence
    val frame = buildJsonObject {
        put("version", 1)
        put("type", "Input")
        put("sessionId", binding.sessionId)
        put("generation", binding.generation)
        put("nonce", binding.nonce)
        put("sequence", sequence)
        put("sourceId", target.sourceId)
        put("sourceEpoch", target.sourceEpoch)
        put("input", message)
    }
    pendingInputs[sequence] = CompletableDeferred()
    if (!channel.send(DataChannel.Buffer(ByteBuffer.wrap(frame.toString().toByteArray(Charsets.UTF_8)), false))) {
        pendingInputs.remove(sequence)
        return null
    }
    return sequence
}

/** Sends one input event that is not coalesced (a key, text); false when it could not go out. */
internal fun RemoteSessionController.sendInputEvent(target: InputTarget, message: JsonObject): Boolean {
    prepareInput(target, message)
    return sendInputFrame(target, message) != null
}

/**
 * Sends the pending pointer event. Unless [force] is set it waits while an earlier pointer input still waits for
 * its ack: a timer then stops waiting after [PointerAckWindow.ACK_WAIT_MS] (the late ack stays acceptable) and
 * flushes again. An event whose source has been replaced is dropped.
 */
@Suppress("UNCHECKED_CAST")
internal fun RemoteSessionController.flushPointerQueue(force: Boolean) {
    val queue = pointerQueue
    val pending = queue.pending as? Pair<Pair<InputTarget, JsonObject>, Long> ?: return
    if (!force && queue.outstanding.isNotEmpty()) {
        if (queue.timer == null) {
            queue.timer = scope.launch {
                delay(PointerAckWindow.ACK_WAIT_MS)
                val now = SystemClock.elapsedRealtime()
                for (sequence in queue.outstanding.toList()) {
                    queue.outstanding.remove(sequence)
                    pendingInputs.remove(sequence)?.complete(false)
                    pendingPointerBuffer.remember(sequence, now)
                }
                queue.timer = null
                flushPointerQueue(false)
            }
        }
        return
    }
    queue.pending = null
    queue.timer?.cancel()
    queue.timer = null
    val (target, message) = pending.first
    val sequence = runCatching { prepareInput(target, message); sendInputFrame(target, message) }.getOrNull() ?: return
    queue.outstanding.add(sequence)
}

/** Sends the pending wheel delta as one wheel input; like [flushPointerQueue] it waits for the previous ack. */
internal fun RemoteSessionController.flushWheelQueue(force: Boolean) {
    val queue = wheelQueue
    val pending = queue.pending ?: return
    if (!force && queue.outstanding.isNotEmpty()) return
    queue.pending = null
    queue.timer?.cancel()
    queue.timer = null
    val (target, body) = pending.key
    val message = buildJsonObject {
        put("kind", "wheel")
        put("body", JsonObject(body + ("delta" to JsonPrimitive(pending.delta))))
    }
    val sequence = runCatching { prepareInput(target, message); sendInputFrame(target, message) }.getOrNull() ?: return
    queue.outstanding.add(sequence)
}

/**
 * Tells the host that the controller shows source epoch [sourceEpoch] (after a DesktopChanged, once the first
 * frame of the new epoch is bound); a refused send fails the transition.
 */
internal fun RemoteSessionController.sendDesktopReady(permit: Permit, sourceEpoch: Long) {
    val channel = checkNotNull(inputDataChannel) { "kernel-control-unavailable" }
    val binding = permit.binding
    val frame = buildJsonObject {
        put("version", 1)
        put("type", "DesktopReady")
        put("sessionId", binding.sessionId)
        put("generation", binding.generation)
        put("nonce", binding.nonce)
        put("sourceEpoch", sourceEpoch)
    }
    check(channel.send(DataChannel.Buffer(ByteBuffer.wrap(frame.toString().toByteArray(Charsets.UTF_8)), false))) {
        "kernel-desktop-ready-failed"
    }
}

/*
 * Parses one control payload from the kernel channel and applies it to the session controller, and
 * drops it unread once the permit is no longer current. Voice replies are ignored. DesktopChanged
 * rebinds the frame gate to a new source epoch, retires pending work and launches a job that sends
 * desktop-ready once the binding is seen. SourceClosed and ViewReply are checked against the
 * permit binding before they mark the source closed or complete a waiting request, and any other
 * message must be a well-formed InputAck. A parse or check failure inside runCatching fails the
 * whole session with a protocol error.
 */
package app.session

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

class ControlMessageHandler(
    private val session: RemoteSessionController,
    private val permit: Permit,
    private val payload: ByteArray,
) {
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    suspend fun handleControlMessage() {
        if (!session.isCurrent(permit)) return
        // Every check() below throws IllegalStateException, and runCatching turns that into
        // failSession; a missing key in getValue or a wrong primitive type ends the same way.
        runCatching {
            val message = KernelSupport.parseKernelMessage(payload.decodeToString())
            val type = message["type"]?.jsonPrimitive?.content
            if (
                type == "NativeVoiceAvailabilityReply" ||
                type == "NativeVoicePermissionReply" ||
                type == "NativeVoiceReply" ||
                type == "NativeVoiceState"
            ) {
                // These four reply types are dropped here with no key or binding checks.
                return
            }
            if (type == "DesktopChanged") {
                val currentEpoch = session.sessionState.value.sourceEpoch
                val pendingDisplayEpoch = session.pendingDisplayEpoch
                // Falls back to the pending display epoch when validation against the current one fails.
                val sourceEpoch = runCatching {
                    SessionValidator.validateDesktopChanged(message, permit.binding, currentEpoch)
                }.getOrElse { error ->
                    if (pendingDisplayEpoch == null) throw error
                    SessionValidator.validateDesktopChanged(message, permit.binding, pendingDisplayEpoch)
                }
                // A switch already in progress is allowed only while a reconnect job exists or a
                // display epoch is pending; otherwise the session fails.
                check(
                    !session.sessionState.value.sourceSwitching ||
                        session.reconnectJob != null ||
                        pendingDisplayEpoch != null,
                )
                // Cancelling the earlier transition job stops it from sending desktop-ready for
                // the old epoch, and its catch rethrows plain cancellation, so it does not fail
                // the session.
                session.reconnectJob?.cancel()
                session.pointerQueue.timer = null
                session.wheelQueue.timer = null
                session.frameGate.bind(sourceEpoch, permit.sessionId)
                // clearFrame runs under the monitor's own lock.
                synchronized(session.performanceMonitor.lock) {
                    session.performanceMonitor.clearFrame()
                }
                // sourceSwitching stays true until the launched job confirms the new binding, and
                // sourceClosed is reset for the new epoch.
                session.sessionState.value = session.sessionState.value.copy(
                    sourceId = "screen:primary",
                    sourceEpoch = sourceEpoch,
                    sourceSwitching = true,
                    sourceClosed = false,
                )
                // Requests in pendingRequests are failed only when a display epoch was pending;
                // the other pending maps are left alone.
                if (pendingDisplayEpoch != null) {
                    for (pending in session.pendingRequests.values) {
                        pending.completeExceptionally(
                            IllegalStateException("kernel-display-retired"),
                        )
                    }
                }
                // Any transfer in progress is failed and cleared whether or not a display epoch
                // was pending.
                session.pendingTransfer?.deferred?.completeExceptionally(
                    IllegalStateException("kernel-source-retired"),
                )
                session.pendingTransfer = null
                val job = session.scope.launch {
                    try {
                        // Both checks after the wait make sure neither the permit nor the epoch
                        // changed while this job was suspended.
                        session.frameGate.awaitBinding(permit.sessionId, sourceEpoch)
                        check(session.isCurrent(permit))
                        check(session.sessionState.value.sourceEpoch == sourceEpoch)
                        session.sendDesktopReady(permit, sourceEpoch)
                        session.sessionState.value = session.sessionState.value.copy(sourceSwitching = false)
                        session.reconnectJob = null
                    } catch (error: Throwable) {
                        // Ordinary cancellation, such as from a later DesktopChanged, is rethrown;
                        // a timeout is handled like any other failure.
                        if (error is CancellationException && error !is TimeoutCancellationException) {
                            throw error
                        }
                        // A failure ends the session only while this job still matches the current
                        // permit and epoch, so an outdated job cannot fail its successor.
                        if (
                            session.isCurrent(permit) &&
                            session.sessionState.value.sourceEpoch == sourceEpoch
                        ) {
                            session.failSession("kernel-desktop-transition")
                        }
                    }
                }
                // Storing the job lets the next DesktopChanged cancel it and lets the check above
                // see that a switch is in progress.
                session.reconnectJob = job
                return
            }
            if (type == "SourceClosed") {
                // The key set must match exactly, so an extra or missing field is a protocol
                // error.
                check(
                    message.keys ==
                        setOf("version", "type", "sessionId", "generation", "nonce", "sourceEpoch"),
                )
                check(message["version"]?.jsonPrimitive?.intOrNull == 1)
                check(message["sessionId"]?.jsonPrimitive?.content == permit.binding.sessionId)
                check(message["generation"]?.jsonPrimitive?.longOrNull == permit.binding.generation)
                check(message["nonce"]?.jsonPrimitive?.content == permit.binding.nonce)
                val sourceEpoch = message.getValue("sourceEpoch").jsonPrimitive.long
                // A close for another epoch is ignored; with state at epoch 4, a SourceClosed for
                // epoch 3 changes nothing.
                if (sourceEpoch == session.sessionState.value.sourceEpoch) {
                    session.sessionState.value = session.sessionState.value.copy(sourceClosed = true)
                }
                return
            }
            if (type == "ViewReply") {
                check(
                    message.keys ==
                        setOf("version", "type", "sessionId", "generation", "nonce", "sequence", "ok", "result"),
                )
                check(message["version"]?.jsonPrimitive?.intOrNull == 1)
                check(message["sessionId"]?.jsonPrimitive?.content == permit.binding.sessionId)
                check(message["generation"]?.jsonPrimitive?.longOrNull == permit.binding.generation)
                check(message["nonce"]?.jsonPrimitive?.content == permit.binding.nonce)
                val sequence = message.getValue("sequence").jsonPrimitive.long
                // With outboundSequence 7, a reply for 0 or 8 fails the session.
                check(sequence in 1..session.outboundSequence)
                // The sequence is removed from the first pending map that holds it, and a reply
                // that nothing waits for is dropped without error.
                val pending = session.pendingRequests.remove(sequence)
                    ?: session.pendingKernelRequests.remove(sequence)
                    ?: session.pendingViewRequests.remove(sequence)
                    ?: session.pendingRelayRequests.remove(sequence)
                    ?: session.pendingFits.remove(sequence)
                    ?: session.pendingDisplayAcks.remove(sequence)
                    ?: session.pendingLaunches.remove(sequence)
                if (pending != null) {
                    val reply = message.getValue("result").jsonObject
                    // result must be an object even when ok is false; otherwise jsonObject throws
                    // and the session fails.
                    if (message.getValue("ok").jsonPrimitive.boolean) {
                        pending.complete(reply)
                    } else pending.completeExceptionally(ViewRejectedException("kernel-view-rejected"))
                }
                return
            }
            // Any type not handled above falls through to here, so an unknown type fails either
            // this key check or the InputAck check.
            check(
                message.keys ==
                    setOf("version", "type", "sessionId", "generation", "nonce", "sequence", "applied"),
            )
            check(type == "InputAck")
            check(message["version"]?.jsonPrimitive?.intOrNull == 1)
            check(message["sessionId"]?.jsonPrimitive?.content == permit.binding.sessionId)
            check(message["generation"]?.jsonPrimitive?.longOrNull == permit.binding.generation)
            check(message["nonce"]?.jsonPrimitive?.content == permit.binding.nonce)
            val sequence = message.getValue("sequence").jsonPrimitive.long
            val applied = message.getValue("applied").jsonPrimitive.boolean
            val pending = session.pendingInputs.remove(sequence)
            // An ack with no waiting input must be accepted by the pointer buffer at the current
            // time; otherwise it is unsolicited and fails the session.
            if (pending == null) {
                val now = SystemClock.elapsedRealtime()
                check(session.pendingPointerBuffer.acceptsAck(sequence, now)) { "kernel-unsolicited-ack" }
                return
            }
            pending.complete(applied)
            val wasRetained = session.pointerQueue.outstanding.remove(sequence)
            session.wheelQueue.outstanding.remove(sequence)
            // The pointer queue flushes again after an applied ack or one it had retained, while
            // the wheel queue flushes only on applied acks; otherwise each queue's timer is
            // cleared.
            if (applied || wasRetained) session.flushPointerQueue(false) else session.pointerQueue.timer = null
            if (applied) session.flushWheelQueue(false) else session.wheelQueue.timer = null
            // The time of the first applied ack is recorded once and is not overwritten later.
            if (applied && session.connectionState.value.firstAppliedInputAckMs == null) {
                session.connectionState.value = session.connectionState.value.copy(
                    firstAppliedInputAckMs = SystemClock.elapsedRealtime(),
                )
            }
        }.onFailure {
            session.failSession("kernel-control-protocol")
        }
    }
}

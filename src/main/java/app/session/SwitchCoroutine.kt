/*
 * Switches a remote session to a new source or display as a guarded epoch step. It validates the
 * permit and state, marks the session as switching, drops queued pointer and wheel input, binds
 * the frame gate to the next epoch and clears the monitor frame, then requests focus. Only a
 * matching acknowledgment followed by the gate binding commits the new source and epoch.
 */
package app.session

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Variant 0 switches the session source or display. (Variant 1 copied Compose's clickable press
 * handling; the library's own clickable does that.)
 */
class SwitchCoroutine private constructor(
    private val variant: Int,
    private val display: Boolean,
    private val owner: Any?,
    private val pressPoint: Offset,
    private val request: Any?,
    private val source: Any?,
) {
    constructor(controller: RemoteSessionController, permit: Permit, source: String, display: Boolean) :
        this(0, display, controller, Offset.Zero, permit, source)

    suspend operator fun invoke(scope: CoroutineScope) {
        when (variant) {
            0 -> {
                val controller = owner as RemoteSessionController
                val requestPermit = request as Permit
                val source = this.source as String
                // Throws IllegalStateException before any state changes if the permit is stale or
                // a switch is already in flight.
                check(controller.isCurrent(requestPermit) && !controller.sessionState.value.sourceSwitching)
                check(source.length in 1..80)
                if (display) {
                    val mediaState = controller.statsState.mediaView.value.state
                    check(mediaState != null && mediaState.supportsMagicButtons)
                }
                val value = controller.sessionState.value
                // The epoch comes from this snapshot; e.g. epoch 4 gives nextEpoch 5, and the
                // later checks still compare against 4.
                val nextEpoch = value.sourceEpoch + 1L
                if (display) {
                    controller.pendingDisplayEpoch = nextEpoch
                }
                controller.sessionState.value = value.copy(sourceSwitching = true)
                controller.pointerQueue.queue = null
                controller.wheelQueue.queue = null
                // The gate is bound to nextEpoch before focus is requested, and awaitBinding later
                // waits on the same session and epoch.
                controller.frameGate.bind(nextEpoch, requestPermit.sessionId)
                val monitor = controller.performanceMonitor
                synchronized(monitor.lock) {
                    monitor.clearFrame()
                }
                try {
                    try {
                        val reason = if (display) "select-display" else "select-source"
                        val result = controller.requestFocus(requestPermit, reason, source)
                        if (!display) {
                            // A source acknowledgment must hold exactly sourceId and sourceEpoch,
                            // echoing the requested source and nextEpoch.
                            check(
                                result.keys == setOf("sourceId", "sourceEpoch") &&
                                    result["sourceId"]?.jsonPrimitive?.content == source &&
                                    result["sourceEpoch"]?.jsonPrimitive?.longOrNull == nextEpoch
                            )
                        } else {
                            // A display acknowledgment is resolved against the prior epoch and
                            // must also equal nextEpoch.
                            val ackedEpoch = ScreenEpochResolver.resolveSourceEpoch(result, source, value.sourceEpoch)
                            check(ackedEpoch != null && ackedEpoch == nextEpoch)
                        }
                        controller.frameGate.awaitBinding(requestPermit.sessionId, nextEpoch)
                        // After suspending, re-checks that the permit is still current, the switch
                        // flag is still set and nothing else advanced the epoch.
                        check(
                            controller.isCurrent(requestPermit) &&
                                controller.sessionState.value.sourceSwitching &&
                                controller.sessionState.value.sourceEpoch == value.sourceEpoch
                        )
                        // Copies from the latest state value rather than the snapshot, so fields
                        // changed meanwhile are kept.
                        controller.sessionState.value = controller.sessionState.value.copy(
                            sourceId = source,
                            sourceEpoch = nextEpoch,
                            sourceSwitching = false,
                            sourceSelectionPending = false,
                        )
                    } catch (error: KernelCommandException) {
                        // Roll the frame gate and switching flag back if nothing else moved the epoch meanwhile
                        if (controller.isCurrent(requestPermit)) {
                            val currentEpoch = controller.sessionState.value.sourceEpoch
                            if (currentEpoch == value.sourceEpoch) {
                                controller.frameGate.bind(value.sourceEpoch, requestPermit.sessionId)
                                controller.sessionState.value = controller.sessionState.value.copy(sourceSwitching = false)
                            }
                        }
                        // The kernel error is rethrown as its cause, with a message that depends
                        // on display.
                        throw IllegalStateException(
                            if (display) "display-unavailable"
                            else "\u8be5\u5e94\u7528\u7a97\u53e3\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\uff0c\u8bf7\u5237\u65b0\u5217\u8868\u540e\u91cd\u8bd5",
                            error
                        )
                    } catch (error: Throwable) {
                        // Other failures, including failed check calls and cancellation, fail the
                        // whole session only when the permit is current and the epoch is
                        // unchanged; the error is rethrown either way.
                        if (controller.isCurrent(requestPermit) && controller.sessionState.value.sourceEpoch == value.sourceEpoch) {
                            controller.failSession("kernel-source-switch-uncertain")
                        }
                        throw error
                    }
                } finally {
                    // Clears pendingDisplayEpoch only while it still holds this switch's epoch, so
                    // a newer pending value stays in place.
                    if (controller.pendingDisplayEpoch == nextEpoch) {
                        controller.pendingDisplayEpoch = null
                    }
                }
            }
        }
    }
}

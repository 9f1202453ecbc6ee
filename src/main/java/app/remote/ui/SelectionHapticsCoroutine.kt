package app.remote.ui

import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.roundToInt

/**
 * Tracks one pointer gesture on a labelled control.
 *
 * Shows [value] while the gesture is active, gives haptic feedback, forwards drag
 * movement as steps or offsets and reports whether the gesture ended with a release.
 * A label rejected by [validator] gets no text, feedback or callbacks.
 */
class SelectionHapticsCoroutine(
    private val label: String?,
    private val value: String,
    private val view: View,
    private val isSliding: Boolean,
    private val validator: MutableState<(String) -> Boolean>,
    private val labelState: MutableState<String?>,
    private val onStep: MutableState<(Int) -> Unit>,
    private val onMove: MutableState<(Offset, Boolean) -> Unit>,
    private val onEndPrimary: MutableState<() -> Unit>,
    private val onEndSecondary: MutableState<() -> Unit>,
) {

    /**
     * Consumes the first down so outer detectors do not also handle it. The loop ends on release,
     * on a lost pointer or on a second finger. The finally block always clears labelState,
     * including on cancellation. An extension of the pointer scope, because its await calls are
     * restricted to that receiver.
     */
    suspend fun AwaitPointerEventScope.run() {
        val down = awaitFirstDown()
        down.consume()

        // Gestures without a label always run; labelled ones only when the validator accepts the label.
        val ownSession = label == null || validator.value(label)

        if (ownSession) labelState.value = value

        // Initial confirmation haptic
        if (label != null && ownSession) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }

        var lastHapticTime = 0L
        var released = false
        try {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                // If the tracked pointer is missing from the event, the loop ends with
                // released false, so onEndSecondary runs.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                val pressed = change.pressed
                val delta = change.position - change.previousPosition
                if (ownSession && pressed) {
                    if (isSliding) {
                        // An upward drag gives a positive step, at 6 steps per pixel. For
                        // example, delta.y of -1.5 px gives step 9. Any move under about 0.083
                        // px rounds to 0 and sends nothing.
                        val step = (-delta.y * 6).roundToInt()
                        if (step != 0) {
                            onStep.value(step)
                            val now = SystemClock.uptimeMillis()
                            // Ticks are throttled to one per 50 ms, but every nonzero step is
                            // still sent to onStep.
                            if (now - lastHapticTime >= 50L) {
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                lastHapticTime = now
                            }
                        }
                    } else {
                        // Sends the raw delta on every pressed event, even a zero one. The
                        // flag tells onMove whether the gesture is labelled.
                        onMove.value(delta, label != null)
                    }
                }
                // Consumed even when the session is not owned, so other handlers never see
                // this pointer's moves.
                change.consume()
                if (!pressed) {
                    released = true
                    break
                }
                // Another finger pressing down ends the gesture without counting as a release.
                if (event.changes.any { it.id != down.id && it.pressed }) break
            }
        } finally {
            // Text holds until hold ends
            labelState.value = null

            // A cancelled coroutine leaves released false, so cancellation also ends through
            // onEndSecondary.
            if (label != null && ownSession) {
                if (released) onEndPrimary.value() else onEndSecondary.value()
            }
        }
    }
}

package app.remote.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Reports the pointer id through [current] on the first down, and through [stage] once that
// pointer is released or no longer present (also when the gesture is cancelled).
// An extension of the pointer scope: its await calls are restricted to that receiver.
suspend fun AwaitPointerEventScope.PollTicker(
    current: MutableState<(Long) -> Unit>,
    stage: MutableState<(Long) -> Unit>,
) {
    // With requireUnconsumed = false, tracking still starts when another handler has already
    // consumed the down.
    val source = awaitFirstDown(requireUnconsumed = false)
    source.consume()
    val pointerId = source.id.value
    current.value(pointerId)
    try {
        while (true) {
            val sessions = awaitPointerEvent(PointerEventPass.Main).changes
            // Only the first down's pointer is followed; other pointers are ignored.
            val match = sessions.firstOrNull { it.id == source.id }
            // The pointer is missing from this event, so it counts as gone.
            if (match == null) {
                break
            }
            match.consume()
            if (match.pressed) {
                continue
            }
            break
        }
    } finally {
        // Runs on release, on disappearance and on cancellation, so [stage] always follows
        // [current].
        stage.value(pointerId)
    }
}

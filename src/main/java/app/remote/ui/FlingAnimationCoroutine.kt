/*
 * Handles one vertical drag gesture: waits for a down, follows that pointer, turns upward movement
 * into an offset clamped between -threshold and 0, and reports it through onOffsetChanged. The
 * first nonzero offset sets strongFlingActive and cancels any settle animation held in flingJob.
 * On release it calls onFlingEnd when the drag was long enough or was a short fast upward flick;
 * otherwise it launches an animation back to 0 and stores its Job in flingJob. Callbacks and
 * limits are read from MutableState at each use, so they can change mid-gesture.
 */
package app.remote.ui

import androidx.compose.animation.core.animate
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class FlingAnimationCoroutine(
    private val flingScale: Float,
    private val flingJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val totalOffset: MutableState<Float>,
    private val canFling: MutableState<() -> Boolean>,
    private val threshold: MutableState<Float>,
    private val strongFlingActive: MutableState<Boolean>,
    private val onOffsetChanged: MutableState<(Float) -> Unit>,
    private val onFlingEnd: MutableState<() -> Unit>,
    private val currentOffset: MutableState<Float>,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        val pointerScope = this
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        val startY = pointerY(totalOffset, down)
        val velocityTracker = VelocityTracker()
        // Vertical positions go in the x slot of the tracker, which is why velocity is later read
        // from .x.
        velocityTracker.addPosition(down.uptimeMillis, Offset(startY, 0f))
        var dragging = false
        var releasedUnconsumed = false
        var lastOffset = 0f
        try {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) {
                    releasedUnconsumed = !change.isConsumed
                    change.consume()
                    break
                }
                // If another handler consumed the move or canFling turns false, tracking stops
                // with releasedUnconsumed still false, so the gesture can only settle back.
                if (change.isConsumed || !canFling.value()) break
                // A second pressed pointer ends the drag.
                if (event.changes.any { it.id != down.id && it.pressed }) break
                change.consume()
                val y = pointerY(totalOffset, change)
                velocityTracker.addPosition(change.uptimeMillis, Offset(y, 0f))
                val dragDp = with(pointerScope) { ((y - startY) * flingScale).toDp().value }
                val maxOffset = threshold.value
                // Upward drags give negative dp; adding 8 and clamping means the offset turns
                // nonzero only past 8 dp up. Example: maxOffset 200, dragDp -50 gives -42; dragDp
                // -5 gives 0.
                val offset = if (dragDp.isFinite() && maxOffset.isFinite() && maxOffset > 0f) {
                    (dragDp + 8f).coerceIn(-maxOffset, 0f)
                } else {
                    0f
                }
                // Once dragging has started, even a zero offset is reported, so the surface
                // follows the finger back to rest.
                if (dragging || offset != 0f) {
                    if (!dragging) {
                        strongFlingActive.value = true
                        flingJob.element?.cancel()
                        dragging = true
                    }
                    onOffsetChanged.value(offset)
                    lastOffset = offset
                }
            }
        } catch (e: CancellationException) {
            // On cancellation the offset is reset to 0 while flinging is still allowed, then the
            // cancellation propagates.
            if (canFling.value()) {
                onOffsetChanged.value(0f)
            }
            throw e
        } finally {
            strongFlingActive.value = false
        }

        if (dragging) {
            // Velocity in px/s is scaled by flingScale and divided by density, giving dp/s;
            // negative means upward.
            val velocity = velocityTracker
                .calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE)).x * flingScale / pointerScope.density
            if (canFling.value()) {
                val maxOffset = threshold.value
                // Dismissal is considered only for a release nobody consumed and a velocity under
                // 600, so a fast downward fling always settles back.
                if (releasedUnconsumed && lastOffset.isFinite() && velocity.isFinite() &&
                    maxOffset.isFinite() && maxOffset > 0f && velocity < 600f
                ) {
                    // distance is the upward drag in dp: lastOffset -80 with maxOffset 300 gives
                    // 80, beating the 75 dp dismiss distance.
                    val distance = -lastOffset.coerceIn(-maxOffset, 0f)
                    // Example: maxOffset 300 gives 75; 100 gives 25, raised to 48; 500 gives 125,
                    // capped at 96.
                    val dismissDistance = if (maxOffset.isFinite() && maxOffset > 0f) {
                        (maxOffset * 0.25f).coerceIn(48f, 96f)
                    } else {
                        96f
                    }
                    // Far enough, or a short but fast upward flick, ends the gesture.
                    if (distance >= dismissDistance || distance >= 16f && velocity <= -600f) {
                        onFlingEnd.value()
                        return
                    }
                }
            }
            if (canFling.value()) {
                // The Job is kept so the next drag can cancel it; the animation starts from
                // currentOffset, not lastOffset.
                flingJob.element = scope.launch {
                    animate(currentOffset.value, 0f) { value, _ -> onOffsetChanged.value(value) }
                }
            }
        }
    }
}

/**
 * The pointer's vertical position with the sheet's current drag offset added, so positions stay comparable while the
 * sheet moves under the finger (a guess from the callers: the offset moves the content that reports the position).
 */
private fun pointerY(totalOffset: MutableState<Float>, change: PointerInputChange): Float =
    change.position.y + totalOffset.value

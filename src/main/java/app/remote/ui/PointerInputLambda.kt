package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import app.pointer.PointerHelper
import remote.session.NormalizedPointer
import remote.session.ViewportRect
import com.obdavan.remote.controller.ControllerViewModel
import kotlin.math.roundToInt

internal fun pointerMoveHandler(
    mode: String,
    active: State<Boolean>,
    onPointerMove: State<(Offset) -> Unit>,
    dragRect: State<ViewportRect?>,
    baseRect: State<ViewportRect?>,
    contentSize: () -> IntSize,
    controller: ControllerViewModel,
): (Offset, Offset) -> Unit = { start, position ->
    if (active.value) {
        if (mode == "pointer") {
            onPointerMove.value(position)
        } else {
            // A drag rect takes precedence over the base rect. Zero-size rects are skipped to
            // avoid dividing by zero.
            val rect = resolveTargetRect(contentSize, dragRect.value ?: baseRect.value)
                .takeIf { it.width > 0.0 && it.height > 0.0 }
            // Uses the gesture start point. For example, start.x 150 on a rect at x 100 with width
            // 200 gives 0.25.
            if (rect != null) {
                // Pointer position normalized to the target rect.
                controller.sendPointerMove(
                    ((start.x - rect.x) / rect.width).coerceIn(0.0, 1.0),
                    ((start.y - rect.y) / rect.height).coerceIn(0.0, 1.0),
                )
            }
        }
    }
}

internal fun pointerScrollHandler(
    mode: String,
    controller: ControllerViewModel,
    density: Density,
    pointerPosition: State<Offset>,
    dragRect: State<ViewportRect?>,
    baseRect: State<ViewportRect?>,
    contentSize: () -> IntSize,
): (Offset, Float) -> Unit = { position, delta ->
    val point = if (mode == "pointer") {
        // Pointer mode scrolls at the tracked pointer and ignores the event position.
        NormalizedPointer(pointerPosition.value.x.toDouble(), pointerPosition.value.y.toDouble())
    } else {
        // A null point skips the scroll.
        PointerHelper.hitTestAt(
            position.x.toDouble(),
            position.y.toDouble(),
            resolveTargetRect(contentSize, dragRect.value ?: baseRect.value),
        )
    }
    if (point != null) {
        // Any pending hold is cancelled before scrolling.
        controller.cancelPointerHold()
        // Pixels become dp, then are scaled by 8. For example, delta 6 px at density 3 gives 2 dp
        // and a scroll of 16.
        controller.scrollAt(point.x, point.y, (delta / density.density * 8).roundToInt())
    }
}

internal fun pointerDragEndHandler(
    controller: ControllerViewModel,
    mode: String,
    dragStart: MutableState<Offset?>,
    onPointerMove: State<(Offset) -> Unit>,
    dragRect: MutableState<ViewportRect?>,
    baseRect: State<ViewportRect>,
    containerSize: State<IntSize>,
): (Offset, Boolean) -> Unit = { delta, cancelled ->
    dragStart.value = null
    controller.cancelPointerHold()
    if (mode == "pointer" && !cancelled) {
        // A cancelled drag in pointer mode falls through to panning instead.
        onPointerMove.value(delta)
    } else {
        // Non-finite deltas leave the rect unchanged, but it is still written back to dragRect.
        var rect = dragRect.value ?: baseRect.value
        val dx = delta.x.toDouble()
        val dy = delta.y.toDouble()
        val containerWidth = containerSize.value.width.toDouble()
        val containerHeight = containerSize.value.height.toDouble()
        if (dx.isFinite() && dy.isFinite()) {
            val x = rect.x
            // Each axis is clamped separately against the container size.
            val newX = clampPanOffset(dx + x, rect.width, containerWidth, x)
            val y = rect.y
            rect = ViewportRect(newX, clampPanOffset(y + dy, rect.height, containerHeight, y), rect.width, rect.height)
        }
        dragRect.value = rect
    }
}

/**
 * The rect that a touch maps into: [rect] when there is one, else the whole content ([contentSize], from 0,0).
 * The whole-content fallback is a guess from the callers (a null rect before the video is laid out).
 */
internal fun resolveTargetRect(contentSize: () -> IntSize, rect: ViewportRect?): ViewportRect =
    rect ?: contentSize().let { ViewportRect(0.0, 0.0, it.width.toDouble(), it.height.toDouble()) }

/**
 * The rect's position [offset] on one axis, kept so that the rect ([size]) stays within the container ([container])
 * when smaller, or covers it when larger; [current] stays when the result would not be finite.
 */
internal fun clampPanOffset(offset: Double, size: Double, container: Double, current: Double): Double {
    val min = minOf(0.0, container - size)
    val max = maxOf(0.0, container - size)
    return if (offset.isFinite() && min.isFinite() && max.isFinite()) offset.coerceIn(min, max) else current
}

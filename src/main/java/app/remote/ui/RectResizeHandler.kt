/*
 * Ends a scale gesture by resizing the rect captured at gesture start about its focus point, then
 * moving that point to the recorded offset. The result is written to rectState. The handle and the
 * pointer hold are released first, even when no gesture start exists. Any non-positive, too-small
 * or non-finite input or result keeps the start rect. The width is clamped between the minimum
 * width and an upper bound, and the final x and y pass through clampPanOffset against the viewport
 * size.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import remote.session.ViewportRect
import com.obdavan.remote.controller.ControllerViewModel
import kotlin.math.max

class RectResizeHandler(
    val viewModel: ControllerViewModel,
    val activeHandle: MutableState<ResizeHandle?>,
    val gestureStart: MutableState<Pair<ViewportRect, Offset>?>,
    val contentSize: IntSize,
    val minimumWidth: MutableState<Float>,
    val viewportSize: MutableState<IntSize>,
    val rectState: MutableState<ViewportRect?>,
) : (Offset, Float) -> Unit {
    override fun invoke(recordedOffset: Offset, deltaSize: Float) {
        activeHandle.value = null
        viewModel.cancelPointerHold()
        // Without a gesture start, rectState is left unchanged.
        val transform = gestureStart.value ?: return
        val rect = transform.first
        val focus = transform.second
        val anchor = recordedOffset
        val focusX = focus.x.toDouble()
        val focusY = focus.y.toDouble()
        val anchorX = anchor.x.toDouble()
        val anchorY = anchor.y.toDouble()
        val zoom = minimumWidth.value.toDouble()
        val areaWidth = viewportSize.value.width.toDouble()
        val pan = deltaSize.toDouble()
        val areaHeight = viewportSize.value.height.toDouble()
        val deltaPan = contentSize.height.toDouble()
        val baseRectY = rect.y
        val baseRectX = rect.x
        val baseRectHeight = rect.height
        val baseRectWidth = rect.width
        // Any invalid input or result keeps the rect from the gesture start.
        rectState.value = run {
            if (baseRectWidth <= 0.0 || baseRectHeight <= 0.0 || zoom <= 0.0 || areaWidth < 1.0 || areaHeight < 1.0 || deltaPan < 1.0) return@run rect
            val points = listOf(
                baseRectX,
                baseRectY,
                baseRectWidth,
                baseRectHeight,
                focusX,
                focusY,
                anchorX,
                anchorY,
                pan,
                zoom,
                areaWidth,
                areaHeight,
                deltaPan,
            )
            if (points.any { !it.isFinite() }) return@run rect
            if (pan <= 0.0) return@run rect
            // Upper width bound, for example with minimum 100, viewport width 1000, rect 400x200
            // and content height 600: max(300, max(2 × max(1000, 2 × 600), 400)) = 2400.
            val maxZoom = max(3 * zoom, max(2 * max(areaWidth, baseRectWidth / baseRectHeight * deltaPan), baseRectWidth))
            if (!maxZoom.isFinite()) return@run rect
            // deltaSize acts as a width factor, for example 400 × 1.5 = 600 is inside [100, 2400],
            // so the scale is 1.5. A factor of 10 gives 4000, clamped to 2400, so the scale is 6.
            val scale = (baseRectWidth * pan).coerceIn(zoom, maxZoom) / baseRectWidth
            // The focus point's offset from the origin grows by the scale and lands on the anchor,
            // for example 520 − (500 − 300) × 1.5 = 220.
            val nextRect = ViewportRect(
                anchorX - (focusX - baseRectX) * scale,
                anchorY - (focusY - baseRectY) * scale,
                baseRectWidth * scale,
                baseRectHeight * scale,
            )
            val nextValues = listOf(nextRect.x, nextRect.y, nextRect.width, nextRect.height)
            if (nextValues.any { !it.isFinite() }) return@run rect
            ViewportRect(
                clampPanOffset(nextRect.x, nextRect.width, areaWidth, rect.x),
                clampPanOffset(nextRect.y, nextRect.height, areaHeight, rect.y),
                nextRect.width,
                nextRect.height,
            )
        }
    }
}

/*
 * Turns a pinch with two or more fingers into a font size in whole points, clamped to 9–24, and
 * keeps doing so from the first down until every pointer lifts. The zoom is multiplied up frame by
 * frame and applied to the scale captured from initialScale at the first multi-finger frame. Each
 * result goes to whatever callback onScaleChange holds at that moment.
 */
package app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange

internal class PinchZoomCollector(
    private val initialScale: MutableState<Float>,
    private val onScaleChange: MutableState<(Float) -> Unit>,
) {
    suspend fun AwaitPointerEventScope.collect() {
        awaitFirstDown(requireUnconsumed = false)
        var previousFrameSpan = 1f
        var initialFontSize: Float? = null

        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val pressedCount = event.changes.count { it.pressed }

            // Two or more fingers: scale the font size by the pinch zoom
            if (pressedCount >= 2) {
                val frameSpan = event.calculateCentroidSize(true)
                val baselineSpan = event.calculateCentroidSize(false)
                // Ratio of the current centroid span to the previous one; a zero span on either
                // side counts as no zoom.
                val frameZoom =
                    if (frameSpan == 0f || baselineSpan == 0f) 1f else frameSpan / baselineSpan
                previousFrameSpan *= frameZoom

                val start = initialFontSize ?: initialScale.value.also { initialFontSize = it }
                // For example, a start of 14 with an accumulated zoom of 1.25 gives 17.5, which
                // rounds to 18 and stays inside the clamp.
                onScaleChange.value(Math.round(start * previousFrameSpan).toFloat().coerceIn(9f, 24f))

                // Pointers that moved are consumed so that handlers in later passes see the pinch
                // as already handled.
                for (change in event.changes) {
                    if (change.positionChange() != Offset.Zero) {
                        change.consume()
                    }
                }
            }
        } while (event.changes.any { it.pressed })
    }
}

/*
 * Draws progress visuals from an optional Float state, and the kind decides how the argument is
 * cast and used. Kind 0 sweeps a faint diagonal shimmer band across a DrawScope. Kinds 1 and 2
 * scale a graphics layer by the value. Any other kind draws a pill-shaped track with an accent
 * segment sliding along it. Kinds 0, 1 and 2 dereference the state with !!, so they need it
 * non-null.
 */
package app.remote.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import app.ui.AppColors

class IndicatorDrawer(
    val progressState: State<Float>?,
    val kind: Int
) : (Any) -> Unit {

    override fun invoke(p1: Any) {
        when (kind) {
            0 -> {
                // Shimmer band sweeping across the whole width
                val drawScope = p1 as DrawScope
                val segmentWidth = drawScope.size.width * 0.55f
                val totalWidth = 2 * segmentWidth + drawScope.size.width
                // As progress goes from 0 to 1, the band start moves from -segmentWidth to width
                // plus segmentWidth, so the band is fully off-canvas at both ends. Width 100 gives
                // a segment of 55 and a total of 210, so the start runs from -55 to 155.
                val startX = progressState!!.value * totalWidth + (-segmentWidth)
                val brush = Brush.linearGradient(
                    listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.045f),
                        Color.Transparent
                    ),
                    Offset(startX, 0f),
                    Offset(
                        startX + segmentWidth,
                        drawScope.size.height * 0.35f
                    )
                )
                drawScope.drawRect(brush)
            }
            1, 2 -> {
                val layer = p1 as GraphicsLayerScope
                // The same value on both axes keeps proportions; a value of 0 collapses the layer
                // to nothing.
                layer.scaleX = progressState!!.value
                layer.scaleY = progressState.value
            }
            else -> {
                val drawScope = p1 as DrawScope
                val half = drawScope.size.height / 2f
                val cornerRadius = CornerRadius(half, half)
                drawScope.drawRoundRect(
                    Color.White.copy(alpha = 0.12f),
                    cornerRadius = cornerRadius
                )
                val indicatorWidth = drawScope.size.width * 0.4f
                val size = drawScope.size
                // Without progress the indicator sits centered
                val startX: Float = if (progressState != null) {
                    // Progress 0 puts the segment fully left of the track and 1 puts its start at
                    // the right edge, so it slides in and out. With width 200 and indicator 80,
                    // progress 0.5 gives 0.5 × 280 − 80 = 60, a segment from 60 to 140.
                    progressState.value *
                            (size.width + indicatorWidth) -
                            indicatorWidth
                } else {
                    (size.width - indicatorWidth) / 2f
                }
                // Clamping both ends to the track trims whatever part of the segment overhangs
                // either edge.
                val clampedStart = startX.coerceIn(
                    0f,
                    drawScope.size.width
                )
                val clampedEnd = (startX + indicatorWidth).coerceIn(
                    0f,
                    drawScope.size.width
                )
                // Near progress 0 or 1 the clamped ends meet and the segment has no width, so
                // nothing is drawn.
                if (clampedEnd > clampedStart) {
                    drawScope.drawRoundRect(
                        AppColors.accent,
                        Offset(clampedStart, 0f),
                        Size(
                            clampedEnd - clampedStart,
                            drawScope.size.height
                        ),
                        cornerRadius
                    )
                }
            }
        }
    }
}

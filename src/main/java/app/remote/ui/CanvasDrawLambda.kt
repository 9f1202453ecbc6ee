/*
 * Draws one of three effects chosen by kind, and size means something different for each. Kind 0
 * sets a graphics layer's alpha to size. Kind 1 paints a shadow rounded rectangle 4 dp larger than
 * the bounds on every side. Any other kind dims everything except a centered square of size dp and
 * marks that square's corners.
 */
package app.remote.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import app.ui.ThemeColors

class CanvasDrawLambda(
    private val size: Float,
    private val kind: Int
) : (Any?) -> Unit {

    override fun invoke(receiver: Any?) {
        when (kind) {
            0 -> {
                val layerScope = receiver as GraphicsLayerScope
                layerScope.alpha = size
            }
            1 -> {
                with(receiver as DrawScope) {
                    val shadowPad = 4.dp.toPx()
                    // The radius grows by the same pad as the rectangle, so the outer curve keeps
                    // its shape; at density 2 with size 12, the pad is 8 px and the radius 32 px.
                    val radius = this@CanvasDrawLambda.size.dp.toPx() + shadowPad
                    val corner = CornerRadius(radius, radius)
                    // A negative topLeft draws outside the scope's own bounds.
                    drawRoundRect(
                        color = Color(ColorPalette.shadowColor.toULong()),
                        topLeft = Offset(-shadowPad, -shadowPad),
                        size = Size(this.size.width + shadowPad * 2, this.size.height + shadowPad * 2),
                        cornerRadius = corner
                    )
                }
            }
            else -> {
                with(receiver as DrawScope) {
                    // Square cut-out of the given size, centered; everything around it is dimmed.
                    val framePx = this@CanvasDrawLambda.size.dp.toPx()
                    // For a 1080 by 1920 canvas and a 600 px frame, leftX is 240 and topY is 660.
                    // The bands above and below are then 660 px tall, and the side bands are 240
                    // px wide.
                    val leftX = (this.size.width - framePx) / 2f
                    val topY = (this.size.height - framePx) / 2f
                    val dimColor = Color.Black.copy(alpha = 0.55f)
                    // Top band.
                    drawRect(dimColor, Offset.Zero, Size(this.size.width, topY))
                    val bottomY = topY + framePx
                    // Bottom band.
                    drawRect(dimColor, Offset(0f, bottomY), Size(this.size.width, this.size.height - topY - framePx))
                    // Left band.
                    drawRect(dimColor, Offset(0f, topY), Size(leftX, framePx))
                    val rightX = leftX + framePx
                    // Right band.
                    drawRect(dimColor, Offset(rightX, topY), Size(this.size.width - leftX - framePx, framePx))
                    // Each corner arm is 14 percent of the frame, which is 84 px for a 600 px
                    // frame.
                    val cornerPx = framePx * 0.14f
                    val dotStrokePx = 3.dp.toPx()
                    // Each triple holds a corner point and the far ends of its horizontal and
                    // vertical arms, both pointing into the frame, so the four corners give eight
                    // lines.
                    listOf(
                        Triple(
                            Offset(leftX, topY),
                            Offset(leftX + cornerPx, topY),
                            Offset(leftX, topY + cornerPx)
                        ),
                        Triple(
                            Offset(rightX, topY),
                            Offset(rightX - cornerPx, topY),
                            Offset(rightX, topY + cornerPx)
                        ),
                        Triple(
                            Offset(leftX, bottomY),
                            Offset(leftX + cornerPx, bottomY),
                            Offset(leftX, bottomY - cornerPx)
                        ),
                        Triple(
                            Offset(rightX, bottomY),
                            Offset(rightX - cornerPx, bottomY),
                            Offset(rightX, bottomY - cornerPx)
                        )
                    ).forEach { (h, otherVal, v) ->
                        drawLine(ThemeColors.cornerColor, h, otherVal, dotStrokePx, StrokeCap.Round)
                        drawLine(ThemeColors.cornerColor, h, v, dotStrokePx, StrokeCap.Round)
                    }
                }
            }
        }
    }
}

package app.remote.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import app.ui.ThemeColors
import kotlin.math.roundToInt

/**
 * kind is fixed at construction and picks the behaviour. Kinds 0, 1 and 3 to 28 set label as the
 * receiver's contentDescription. Kind 2 records coordinates under label. Every other kind draws
 * the pad, highlighting the cell named by label.
 */
class ModifierAction(val label: String?, val kind: Int) : Function1<Any?, Any?> {
    override operator fun invoke(o: Any?): Any? = when (kind) {
        0, 1, in 3..28 -> {
            (o as SemanticsPropertyReceiver).contentDescription = label!!
            Unit
        }
        2 -> {
            val coordinates = o as LayoutCoordinates
            // o must be LayoutCoordinates, otherwise the cast throws. Its bounding box in root
            // coordinates is stored in the registry under label.
            CacheRegistry.registry.put(label, coordinates.findRootCoordinates().localBoundingBoxOf(coordinates, true))
            Unit
        }

        else -> {
            // Any kind outside 0 to 28 ends up here, so o must be a DrawScope or the cast throws.
            val drawScope = o as DrawScope
            with(drawScope) {
                val cornerPx = 24.0F.dp.toPx()
                val cornerRadius = CornerRadius(cornerPx, cornerPx)
                val padPath = Path()
                val width = size.width
                val height = size.height
                val padRadius = CornerRadius(cornerRadius.x, cornerRadius.y)
                padPath.addRoundRect(RoundRect(0.0F, 0.0F, width, height, padRadius, padRadius, padRadius, padRadius))
                drawPath(padPath, Color(ThemeColors.backgroundLight.value).copy(alpha = 0.98F))
                // Dividers sit half the gap before the 48 and 96 boundaries. If the difference
                // converts to 4, halfGap is 2 and the left divider lands at 48 dp minus 2.
                val gap = (ButtonBarDimens.slotWidth - ButtonBarDimens.buttonWidth).dp.toPx()
                val halfGap = gap / 2.0F
                val leftDivider = 48.0F.dp.toPx() - halfGap
                val rightDivider = 96.0F.dp.toPx() - halfGap
                val rowHeight = PadGeometry.buttonRowHeight.dp.toPx()
                // The stroke is never thinner than 1.0, even when rounding the converted width
                // gives 0.
                val stroke = Math.max(1.0F, 1.0F.dp.toPx().roundToInt().toFloat())
                // "left" is the top cell up to the left divider. "right" is the top cell from the
                // right divider. "move" is the full-width lower row. Any other label, null included,
                // highlights nothing.
                val buttonRect: Rect? = when (label) {
                    "left" -> {
                        Rect(
                            0.0F,
                            0.0F,
                            PadGeometry.alignToStroke(stroke, leftDivider),
                            PadGeometry.alignToStroke(stroke, rowHeight)
                        )
                    }

                    "move" -> {
                        Rect(
                            0.0F,
                            PadGeometry.alignToStroke(stroke, rowHeight),
                            size.width,
                            size.height
                        )
                    }

                    "right" -> {
                        Rect(
                            PadGeometry.alignToStroke(stroke, rightDivider),
                            0.0F,
                            size.width,
                            PadGeometry.alignToStroke(stroke, rowHeight)
                        )
                    }

                    else -> {
                        null
                    }
                }
                if (buttonRect != null) {
                    // Fill the active button's area, clipped to the rounded pad.
                    val buttonPath = Path()
                    buttonPath.addRect(buttonRect)
                    // Combining fails only on invalid geometry such as NaN. In that case this
                    // throws instead of drawing.
                    val activePath = Path.combine(PathOperation.Intersect, padPath, buttonPath)
                    drawPath(activePath, Color(ThemeColors.textPrimary.value))
                    // Only the two top cells get the extra border. "move" keeps just its fill.
                    if (label == "left" || label == "right") {
                        val innerPadPath = Path()
                        // The border is pulled in by half a stroke so it stays inside the pad. The
                        // corner radius shrinks by the same amount to stay concentric. With
                        // cornerPx 24 and stroke 2, the inset is 1 and innerCorner is 23.
                        val inset = stroke / 2.0F
                        val innerRight = size.width - inset
                        val innerBottom = size.height - inset
                        val innerCorner = cornerRadius.x - inset
                        val innerCornerRadius = CornerRadius(innerCorner, innerCorner)
                        val innerRadius = CornerRadius(innerCornerRadius.x, innerCornerRadius.y)
                        innerPadPath.addRoundRect(
                            RoundRect(
                                inset,
                                inset,
                                innerRight,
                                innerBottom,
                                innerRadius,
                                innerRadius,
                                innerRadius,
                                innerRadius
                            )
                        )
                        val outsetButtonPath = Path()
                        // Since outset is negative, each edge of buttonRect moves inward by inset.
                        // For example, left minus outset equals left plus inset, and right plus
                        // outset equals right minus inset.
                        val outset = -inset
                        outsetButtonPath.addRect(
                            Rect(
                                buttonRect.left - outset,
                                buttonRect.top - outset,
                                buttonRect.right + outset,
                                buttonRect.bottom + outset
                            )
                        )
                        val borderPath = Path.combine(PathOperation.Intersect, innerPadPath, outsetButtonPath)
                        drawPath(borderPath, Color(ThemeColors.borderSubtle.value), style = Stroke(stroke))
                    }
                }
                // Divider lines between the buttons, clipped to the pad outline; the canvas is
                // restored even if a line draw throws.
                clipPath(padPath) {
                    val lineColor = Color(ThemeColors.ansiMagenta.value)
                    // Two vertical dividers span the top row, and one horizontal line crosses the
                    // full width. They use the same alignToStroke values as the buttonRect edges,
                    // so the lines meet the highlights.
                    drawLine(
                        lineColor,
                        Offset(PadGeometry.alignToStroke(stroke, leftDivider), 0.0F),
                        Offset(PadGeometry.alignToStroke(stroke, leftDivider), PadGeometry.alignToStroke(stroke, rowHeight)),
                        stroke
                    )
                    drawLine(
                        lineColor,
                        Offset(PadGeometry.alignToStroke(stroke, rightDivider), 0.0F),
                        Offset(PadGeometry.alignToStroke(stroke, rightDivider), PadGeometry.alignToStroke(stroke, rowHeight)),
                        stroke
                    )
                    drawLine(
                        lineColor,
                        Offset(0.0F, PadGeometry.alignToStroke(stroke, rowHeight)),
                        Offset(size.width, PadGeometry.alignToStroke(stroke, rowHeight)),
                        stroke
                    )
                }
                val outlineColor = Color(ThemeColors.padBorder.value)
                // The outline is offset by half a stroke and shrunk by a full one so the stroke
                // stays within bounds. With width 300 and stroke 2, topLeft is (1, 1) and the
                // outline is 298 wide.
                val halfStroke = stroke / 2.0F
                val topLeft = Offset(halfStroke, halfStroke)
                val outlineSize = Size(
                    size.width - stroke,
                    size.height - stroke
                )
                val outlineCorner = cornerRadius.x - halfStroke
                drawRoundRect(
                    outlineColor,
                    topLeft,
                    outlineSize,
                    CornerRadius(outlineCorner, outlineCorner),
                    style = Stroke(stroke)
                )
            }
            Unit
        }
    }
}

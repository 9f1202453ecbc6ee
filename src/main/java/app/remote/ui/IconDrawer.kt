/*
 * Picks a behaviour by variant and reuses the single Long brush for each one. Variant 0 unpacks
 * brush as an Offset into a rounded IntOffset. Variants 1 to 7 read it as packed Color bits and
 * stroke small shapes scaled to the DrawScope size. Any other variant writes it into
 * MutablePreferences. The caller must pass the parameter type that each variant casts to, or the
 * cast throws ClassCastException.
 */
package app.remote.ui

import androidx.datastore.preferences.core.MutablePreferences
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.unpackFloat1
import androidx.compose.ui.util.unpackFloat2
import drawing.StrokeStyles
import prefs.PreferenceKeys
import kotlin.math.roundToInt

class IconDrawer(val brush: Long, val variant: Int) : (Any?) -> Any? {

    override fun invoke(param: Any?): Any? = when (variant) {
        0 -> {
            // The Density is only cast. unpackFloat1 gives x and unpackFloat2 gives y, and each is
            // rounded to the nearest pixel, so (3.6, -2.4) becomes IntOffset(4, -2).
            param as Density
            // brush holds a packed Offset here
            IntOffset(unpackFloat1(brush).roundToInt(), unpackFloat2(brush).roundToInt())
        }
        1 -> with(param as DrawScope) {
            // Points sit on a 24-unit grid sized by the shorter side. With a 48-pixel square the
            // unit is 2, so the tick runs (8,24) to (18,34) to (40,12) with a 4-pixel round-capped
            // stroke.
            val unit = size.minDimension / 24f
            val start = Offset(4f * unit, 12f * unit)
            val midX = unit * 9f
            val midY = unit * 17f
            val mid = Offset(midX, midY)
            val strokeWidth = unit * 2f
            val color = Color(brush.toULong())
            drawLine(color, start, mid, strokeWidth, StrokeCap.Round)
            drawLine(color, Offset(midX, midY), Offset(20f * unit, unit * 6f), strokeWidth, StrokeCap.Round)
            Unit
        }
        2 -> with(param as DrawScope) {
            // This is the same tick as variant 1, drawn as one path with rounded joins. The grid
            // is scaled by width only, so a tall area is not fitted to its height.
            val unit = size.width / 24f
            val check = Path()
            check.moveTo(20 * unit, 6 * unit)
            check.lineTo(9 * unit, 17 * unit)
            check.lineTo(4 * unit, 12 * unit)
            val stroke = Stroke(width = unit * 2.6f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            drawPath(check, Color(brush.toULong()), style = stroke)
            Unit
        }
        3 -> with(param as DrawScope) {
            val width = size.width
            val height = size.height
            val stroke = StrokeStyles.rounded(2.dp.toPx())
            val topLeft = Offset(0.16f * width, 0.18f * height)
            val boxSize = Size(0.68f * width, 0.5f * height)
            val corner = 0.05f * width
            val cornerRadius = CornerRadius(corner, corner)
            val color = Color(brush.toULong())
            // All positions are fractions of width and height, while stroke widths stay fixed at
            // 2dp whatever the size.
            drawRoundRect(color, topLeft, boxSize, cornerRadius, stroke)
            val baseY = height * 0.8f
            drawLine(color, Offset(0.06f * width, baseY), Offset(width * 0.94f, baseY), 2.dp.toPx(), StrokeCap.Round)
            Unit
        }
        4 -> with(param as DrawScope) {
            val width = size.width
            val height = size.height
            val chevron = Path()
            val tipX = 0.64f * width
            chevron.moveTo(tipX, 0.16f * height)
            // The middle point is the leftmost one, so the chevron points left.
            chevron.lineTo(width * 0.3f, 0.5f * height)
            chevron.lineTo(tipX, 0.84f * height)
            val stroke = StrokeStyles.rounded(2.dp.toPx())
            drawPath(chevron, Color(brush.toULong()), style = stroke)
            Unit
        }
        5 -> with(param as DrawScope) {
            val width = size.width
            val height = size.height
            val stroke = StrokeStyles.rounded(2.dp.toPx())
            val inset = 0.08f * width
            val bodyTop = height * 0.28f
            val topLeft = Offset(inset, bodyTop)
            val bodyHeight = height * 0.56f
            val bodySize = Size(0.84f * width, bodyHeight)
            val cornerRadius = CornerRadius(inset, inset)
            val color = Color(brush.toULong())
            drawRoundRect(color, topLeft, bodySize, cornerRadius, stroke)
            val top = Path()
            top.moveTo(0.32f * width, bodyTop)
            val topY = height * 0.16f
            top.lineTo(0.38f * width, topY)
            top.lineTo(0.62f * width, topY)
            top.lineTo(0.68f * width, bodyTop)
            drawPath(top, color, style = stroke)
            // bodyHeight doubles as the circle's y. 0.56 of the height equals the body's vertical
            // centre (0.28 + 0.56 / 2), so the circle sits centred in the body.
            drawCircle(color, width * 0.15f, Offset(width * 0.5f, bodyHeight), style = stroke)
            Unit
        }
        6 -> with(param as DrawScope) {
            val width = size.width
            val height = size.height
            val stroke = StrokeStyles.rounded(2.dp.toPx())
            val color = Color(brush.toULong())
            // Without a center argument drawCircle uses the DrawScope centre. The inner tick uses
            // a slightly thicker 2.2dp stroke.
            drawCircle(color, width * 0.42f, style = stroke)
            val check = Path()
            check.moveTo(0.32f * width, 0.51f * height)
            check.lineTo(0.45f * width, 0.64f * height)
            check.lineTo(width * 0.69f, height * 0.38f)
            drawPath(check, color, style = StrokeStyles.rounded(2.2.dp.toPx()))
            Unit
        }
        7 -> with(param as DrawScope) {
            val width = size.width
            val height = size.height
            val stroke = StrokeStyles.rounded(2.dp.toPx())
            val color = Color(brush.toULong())
            drawCircle(color, width * 0.42f, style = stroke)
            val centerX = width * 0.5f
            // A vertical bar runs from 45% to 70% of the height, with a filled 1.6dp dot above it
            // at 32%, both on the horizontal centre.
            drawLine(color, Offset(centerX, 0.45f * height), Offset(centerX, 0.7f * height), 2.2.dp.toPx(), StrokeCap.Round)
            drawCircle(color, 1.6.dp.toPx(), Offset(centerX, height * 0.32f))
            Unit
        }
        else -> {
            (param as MutablePreferences)[PreferenceKeys.savedValue] = brush
            // brush is stored as a Long under PreferenceKeys.savedValue. The null result only
            // fills the function's return type.
            null
        }
    }
}

/*
 * One callable object, with a caseIndex chosen at construction, serves as many small Compose
 * callbacks. Some are semantics blocks that hide a node from accessibility or mark it as a
 * heading, one selects a key, and others draw an outline, close, back and check icons and a radial
 * glow. invoke casts its argument to the receiver each case expects, so a caller must pair the
 * index with the right receiver type or the cast throws ClassCastException. Drawing cases scale
 * either by dp or by the canvas width split into a 24-unit grid, and every case except 5 returns
 * Unit.
 */
package app.remote.ui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.unit.dp
import app.ui.ThemeColors

@OptIn(ExperimentalComposeUiApi::class)
class IconDrawLambda(val caseIndex: Int) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        when (caseIndex) {
            0, 1, 2, 3 -> (arg as SemanticsPropertyReceiver).invisibleToUser()
            4 -> (arg as SemanticsPropertyReceiver).heading()
            // Case 5 is the only one that returns a value instead of Unit: the item's key.
            5 -> return (arg as KeyedItem).key
            // Draws the top border of a rounded box, open at the bottom: a left corner arc, a
            // straight top edge and a right corner arc, each of radius 24dp minus 0.5dp.
            6 -> {
                val ctx = arg as DrawScope
                val value = with(ctx) { 24.dp.toPx() }
                // The path is inset by 0.5dp, half of the 1dp stroke, so the stroke's outer edge
                // lands on the canvas edge instead of being clipped.
                val value2 = with(ctx) { 0.5.dp.toPx() }
                val path = Path()
                path.moveTo(value2, value)
                val f2 = (value * 2) - value2
                // The Rect spans value2 to 2·value−value2, so the arc is centred at (value,
                // value). Starting at 180° it begins at (value2, value), the moveTo point, and
                // ends at the top, (value, value2).
                path.arcTo(Rect(value2, value2, f2, f2), 180.0f, 90.0f, false)
                path.lineTo(ctx.size.width - value, value2)
                val f3 = ctx.size.width - (value * 2) + value2
                // Mirrors the left corner: starting at 270°, it runs from the top edge down to
                // (width−value2, value).
                path.arcTo(Rect(f3, value2, ctx.size.width - value2, f2), 270.0f, 90.0f, false)
                ctx.drawPath(path, ThemeColors.outline, style = Stroke(width = with(ctx) { 1.dp.toPx() }))
            }
            7 -> (arg as SemanticsPropertyReceiver).invisibleToUser()
            8 -> {
                val ctx = arg as DrawScope
                // Coordinates use a 24-unit grid scaled by value4. If the width is 48, value4 is
                // 2, and the first line runs from (36,12) to (12,36).
                val value4 = ctx.size.width / 24f
                // The stroke width is 2.2 grid units, which is 4.4 px when value4 is 2.
                val value5 = value4 * 2.2f
                val brush = ThemeColors.closeIcon
                val f4 = 18 * value4
                val f5 = value4 * 6
                ctx.drawLine(brush, Offset(f4, f5), Offset(f5, f4), strokeWidth = value5, cap = StrokeCap.Round)
                ctx.drawLine(brush, Offset(f5, f5), Offset(f4, f4), strokeWidth = value5, cap = StrokeCap.Round)
            }
            9 -> {}
            10 -> {
                val ctx = arg as DrawScope
                // The glow's centre sits 50dp in from the right edge and 300dp down, with a 200dp
                // radius, so the circle can extend past the canvas.
                val radius = with(ctx) { 200.dp.toPx() }
                val center = Offset(ctx.size.width - with(ctx) { 50.dp.toPx() }, with(ctx) { 300.dp.toPx() })
                // The gradient runs from stop 0 to stop 0.68, and the last colour holds beyond
                // that.
                val colorStops = arrayOf(0.0f to Color(ColorPalette.shadowColor.toULong()), 0.68f to Color(ColorPalette.hintColor.toULong()))
                ctx.drawCircle(Brush.radialGradient(*colorStops, center = center, radius = radius), radius, center, style = Fill)
            }
            11 -> (arg as SemanticsPropertyReceiver).invisibleToUser()
            12 -> {}
            13 -> {
                val ctx = arg as DrawScope
                val value6 = ctx.size.width / 24f
                val path = Path()
                // Draws a left-pointing chevron on the 24-unit grid, from (15,18) to (9,12) to
                // (15,6). With a width of 24 the stroke is 2 px wide.
                path.moveTo(15 * value6, 18 * value6)
                path.lineTo(9 * value6, 12 * value6)
                path.lineTo(15 * value6, 6 * value6)
                ctx.drawPath(path, ThemeColors.backIcon, style = Stroke(width = 2 * value6, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            14, 15, 16, 17 -> {}
            18, 19, 22 -> (arg as SemanticsPropertyReceiver).invisibleToUser()
            20, 21, 23, 24, 26 -> (arg as SemanticsPropertyReceiver).heading()
            25, 27 -> {}
            28 -> {
                val ctx = arg as DrawScope
                val value8 = with(ctx) { 2.dp.toPx() }
                // f8 = minDimension/2 − value8/2.
                val f8 = (ctx.size.minDimension / 2f) - (value8 / 2f)
                val brush = ThemeColors.checkIcon
                ctx.drawCircle(brush, f8, style = Stroke(width = value8))
                val value9 = ctx.size.width
                val value10 = ctx.size.height
                val path = Path()
                // The check mark takes separate fractions of width and height, so on a non-square
                // canvas it stretches while the ring stays round.
                path.moveTo(value9 * 0.31f, value10 * 0.52f)
                path.lineTo(value9 * 0.45f, value10 * 0.65f)
                path.lineTo(value9 * 0.7f, value10 * 0.38f)
                ctx.drawPath(path, brush, style = Stroke(width = value8, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            else -> {}
        }
        // Cases with no match, and the cases that draw nothing, also end here and return Unit.
        return Unit
    }
}

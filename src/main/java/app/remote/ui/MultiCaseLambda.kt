/*
 * Calls one of many small single-argument behaviours, chosen by the caseIndex fixed at
 * construction. These cover backoff delays, formatting a byte as hex, negating an Int, setting a
 * semantics flag (heading or invisibleToUser) and four DrawScope drawings. p1 is cast to the type
 * each case expects, so an argument of the wrong type throws ClassCastException. Cases without
 * their own return fall through to Unit, while case 27 and unknown indices return false.
 */
package app.remote.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.ui.ThemeColors
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.invisibleToUser

@OptIn(ExperimentalComposeUiApi::class)
class MultiCaseLambda(val caseIndex: Int) : kotlin.jvm.functions.Function1<Any?, Any?> {
    operator override fun invoke(p1: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val attempt = (p1 as Int)
                // This gives 25 per attempt, capped at 400. For example, attempt 10 gives 250, and
                // attempt 20 gives 500, which is cut to 400. The multiply is done in Long, so a
                // large attempt cannot overflow Int.
                val num = (attempt.toLong() * 25L)
                if (num > 400L) {
                    return 400L
                }
                return num
            }
            // Attempt n reads BACKOFF_DELAYS[n - 1], so attempt 1 gets the first entry. Attempt 0,
            // negative numbers and numbers past the end give null rather than throwing.
            1 -> return SyncEngine.BACKOFF_DELAYS.getOrNull((p1 as Int) - 1)
            2 -> return Unit
            3 -> return Unit
            4 -> {
                val value = (p1 as Byte)
                // %02x pads to at least two lowercase hex digits. For a Byte, negative values are
                // shown as their unsigned byte, so 10 becomes "0a" and -1 becomes "ff".
                val hex = String.format("%02x", (value))
                return hex
            }
            5    -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.heading() }
            6 -> {
                val drawScope = (p1 as DrawScope)
                with(drawScope) {
                    // 2 x 2 grid of dots
                    val columns = kotlin.collections.listOf<Float>(2.0f, 8.0f).iterator()
                    while (columns.hasNext()) {
                        val x = columns.next()
                        val rows = kotlin.collections.listOf<Float>(2.0f, 8.0f).iterator()
                        while (rows.hasNext()) {
                            val y = rows.next()
                            // Each dot has a 1 dp radius and is centred at (2,2), (2,8), (8,2) or
                            // (8,8) dp, in half-transparent foreground colour.
                            drawCircle(
                                ThemeColors.foregroundLight.copy(alpha = 0.5f),
                                1.dp.toPx(),
                                Offset(x.dp.toPx(), y.dp.toPx())
                            )
                        }
                    }
                }
            }
            7    -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.heading() }
            8    -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.heading() }
            9 -> {
                val drawScope = (p1 as DrawScope)
                with(drawScope) {
                    val unit = 1.dp.toPx()
                    val path = Path()
                    var index = 0
                    // Each point is shifted by one unit, so the shape starts 1 dp inside the
                    // canvas: point (0, 3) maps to (1 dp, 4 dp). The first point starts the path
                    // and each later point adds a straight segment.
                    for (point in PointRanges.points) {
                        val x = ((point.first.toFloat() + 1.0f) * unit)
                        val y = ((point.second.toFloat() + 1.0f) * unit)
                        if (index == 0) {
                            path.moveTo(x, y)
                        } else {
                            path.lineTo(x, y)
                        }
                        index++
                    }
                    // Closing joins the last point back to the first, so the same outline can be
                    // both filled and stroked.
                    path.close()

                    drawPath(path, ThemeColors.iconFill)

                    // The stroke is drawn after the fill, so the 1.25 dp outline with rounded
                    // joins lies on top of it.
                    drawPath(path, ThemeColors.iconOutline, style = Stroke(width = unit * 1.25f, join = StrokeJoin.Round))
                }
            }
            10   -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.heading() }
            11   -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.invisibleToUser() }
            12   -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.invisibleToUser() }
            13   -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.heading() }
            14   -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.heading() }
            15   -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.heading() }
            16   -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.heading() }
            17   -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.heading() }
            18 -> {
                val drawScope = (p1 as DrawScope)
                with(drawScope) {
                    val inset = 4.0f.dp.toPx()
                    val shadowColor = Color.Black.copy(alpha = 0.26f)
                    val topLeft = Offset(0.0f, inset)
                    // The shadow spans the full width but is inset at the top and bottom. With a
                    // height of 100 px and an inset of 10 px, it covers y from 10 to 90.
                    val shadowSize = Size(size.width, size.height - 2 * inset)
                    val radius = 10.dp.toPx()
                    drawRoundRect(
                        shadowColor,
                        topLeft,
                        shadowSize,
                        CornerRadius(radius, radius)
                    )
                }
            }
            19  -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.invisibleToUser() }
            // For example, 5 gives -5. Int.MIN_VALUE negates to itself.
            20  -> return -((p1 as Int))
            21  -> return -((p1 as Int))
            22  -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.heading() }
            23  -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.heading() }
            24  -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.invisibleToUser() }
            25  -> { val receiver = (p1 as SemanticsPropertyReceiver) ; receiver.heading() }
            26 -> {
                val drawScope = (p1 as DrawScope)
                with(drawScope) {
                    val strokeWidth = 1.dp.toPx()
                    // Divider on the trailing edge, centred on the stroke
                    val lineX = if (layoutDirection == LayoutDirection.Ltr) {
                        (size.width - (((strokeWidth) / 2)))
                    } else {
                        (((strokeWidth) / 2))
                    }
                    // With a width of 200 px and a 2 px stroke, the line sits at x 199 in
                    // left-to-right layout and at x 1 in right-to-left, so the whole stroke stays
                    // inside the bounds.
                    val start = Offset(lineX, 0.0f)
                    val end = Offset(lineX, size.height)
                    drawLine(
                        ThemeColors.outline,
                        start,
                        end,
                        strokeWidth
                    )
                }
            }
            27    -> return false
            28    -> return Unit
            else    -> return false
        }
        // Reached by the semantics and drawing cases, which have no return of their own.
        return Unit
    }
}

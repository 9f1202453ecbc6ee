/*
 * One Function1 whose behavior is picked by kind. Most kinds cast the incoming value to an
 * expected type and store it, sometimes shortened or filtered, in the shared state. Kind 2 instead
 * takes a DrawScope and paints with it, reading state but never writing it. A value of the wrong
 * type for its kind throws ClassCastException before the state changes.
 */
package app.remote.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Brush
import app.terminal.TerminalTab
import app.ui.ThemeColors
import androidx.compose.ui.layout.LayoutCoordinates

internal class StateUpdater(
    private val kind: Int,
    private val state: MutableState<Any?>,
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // Keeps at most the first 32 characters; kind 7 does the same with 40.
                state.value = (value as String).take(32)
            }
            1 -> {
                state.value = (value as LayoutCoordinates)
            }
            4 -> {
                val text = value as String
                // Accepts only short inputs made of digits and spaces
                if (text.length <= 11 && text.all { it.isDigit() || it == ' ' }) {
                    // Otherwise the previous value stays: "123 456" is stored, while "123-456" or
                    // twelve digits are ignored.
                    state.value = text
                }
            }
            3 -> {
                state.value = (value as FacebookPage)
            }
            7 -> {
                state.value = (value as String).take(40)
            }
            8 -> {
                state.value = (value as WebView)
            }
            5 -> {
                state.value = (value as TerminalTab)
            }
            6 -> {
                state.value = (value as Pair<*, *>)
            }
            2 -> {
                // Draws a translucent black rounded backdrop over the whole draw area, then a 10
                // by 29 dp gradient capsule at (3, 5) dp, its outline, and three short blue lines
                // across it.
                with(value as DrawScope) {
                    val dp = Color.Black.copy(alpha = 0.26f)
                    val f = 9.dp
                    drawRoundRect(color = dp, cornerRadius = CornerRadius(f.toPx(), f.toPx()))
                    val f2 = 3.dp
                    val f3 = 5.dp
                    val offset = Offset(f2.toPx(), f3.toPx())
                    val f4 = 10.dp
                    val f5 = Size(f4.toPx(), 29.dp.toPx())
                    val dp2 = Brush.verticalGradient(
                        listOf(
                            ThemeColors.ansiRed,
                            ThemeColors.ansiGreen,
                            ThemeColors.ansiYellow,
                        ),
                    )
                    val f6 = 6.dp
                    drawRoundRect(
                        brush = dp2,
                        topLeft = offset,
                        size = f5,
                        cornerRadius = CornerRadius(f6.toPx(), f6.toPx()),
                    )
                    val f7 = 6.dp
                    // The outline turns accent red only while state holds exactly the string
                    // wheel; any other value gives a faint white border.
                    val dp3 = if (state.value == "wheel") {
                        ThemeColors.accentRed
                    } else {
                        Color.White.copy(alpha = 0.2f)
                    }
                    val f8 = 1.dp
                    drawRoundRect(
                        color = dp3,
                        topLeft = offset,
                        size = f5,
                        cornerRadius = CornerRadius(f7.toPx(), f7.toPx()),
                        style = Stroke(width = f8.toPx()),
                    )
                    // Each line runs from x 5 dp to 11 dp at the given y, inside the capsule,
                    // which spans x 3 to 13 dp and y 5 to 34 dp.
                    for (y in listOf(14.dp, 19.dp, 24.dp)) {
                        drawLine(
                            color = ThemeColors.ansiBlue,
                            start = Offset(f3.toPx(), y.toPx()),
                            end = Offset(11.dp.toPx(), y.toPx()),
                            strokeWidth = f8.toPx(),
                            cap = StrokeCap.Round,
                        )
                    }
                }
            }
            else -> {
                // Any other kind keeps only digits and at most the first five of them, e.g.
                // "a1b2c3d4e5f6" becomes "12345".
                state.value = (value as String).filter { it.isDigit() }.take(5)
            }
        }
    }
}

/**
 * The value kind 3 of [StateUpdater] stores. Nothing in the first commit builds or reads one beyond that cast, so it
 * has no members (a guess: the type is named there only).
 */
class FacebookPage

/*
 * Wraps a value source as an offset callback chosen by mode: modes 0 and 1 shift up by the value
 * in pixels, mode 3 shifts right by the value read as dp, and any other mode just calls the
 * source.
 */
package app.remote.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

class OffsetLambda(val action: () -> Any?, val mode: Int) : Function1<Any?, Any?> {
        override fun invoke(p1: Any?): Any = when (mode) {
            0, 1 -> IntOffset(0, -(action() as Number).toInt())
            3 -> with(p1 as Density) { IntOffset((action() as Number).toFloat().dp.roundToPx(), 0) }
            else -> { action(); Unit }
        }
    }

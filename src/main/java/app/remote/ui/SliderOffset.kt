/*
 * Binds a float state to two callbacks by mode: mode 0 reads it as dp and returns a rightward
 * pixel offset, and any other mode writes its Float argument into it.
 */
package app.remote.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

class SliderOffset(val state: MutableFloatState, val mode: Int) : Function1<Any?, Any?> {
        override fun invoke(p1: Any?): Any = when (mode) {
            0 -> IntOffset(with(p1 as Density) { state.floatValue.dp.roundToPx() }, 0)
            else -> { state.floatValue = p1 as Float; Unit }
        }
    }

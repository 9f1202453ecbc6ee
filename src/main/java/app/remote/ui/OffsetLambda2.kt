/*
 * Returns a horizontal-only IntOffset: the number from densityState's function plus offsetDp, read
 * as dp and rounded to pixels with the given Density.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset

class OffsetLambda2(private val offsetDp: Float, private val densityState: MutableState<() -> Float>) :
    Function1<Any, Any> {
    override fun invoke(a0: Any): Any {
        val density = a0 as Density
        val densityPx = densityState.value() + offsetDp
        val pixels = density.run { Dp(densityPx).roundToPx() }
        return IntOffset(pixels, 0)
    }
}

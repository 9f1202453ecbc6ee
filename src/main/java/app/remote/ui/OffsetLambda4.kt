package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

// Vertical offset clamped so the content stays inside the measured height minus the padding.
class OffsetLambda4(
    private val dp: Double,
    private val padding: Int,
    private val sizeState: MutableState<IntSize>
) : (Density) -> IntOffset {
    override fun invoke(localDensity: Density): IntOffset {
        val censorPx = (dp * localDensity.density).roundToInt()
        // Floored at 0, so coerceIn still has a valid range when the height is smaller than the
        // padding.
        val hypoWidth = (sizeState.value.height - padding).coerceAtLeast(0)
        // For example, at density 1, 37.6 rounds to 38, and with height 100 and padding 20 it is clamped to
        // 0..80, giving 38.
        return IntOffset(0, censorPx.coerceIn(0, hypoWidth))
    }
}

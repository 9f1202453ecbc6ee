/*
 * Computes a popup offset in pixels from dp values, reading menuWidth again on each call.
 */
package app.remote.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

class OffsetLambda3(
    private val anchorOffset: Float,
    private val anchorWidth: Float,
    private val menuWidth: () -> Float,
    private val mobileInset: Float,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        // Example: anchorOffset 100, anchorWidth 40 and menuWidth 60 give an anchorEnd of 52 and
        // an x of 112dp.
        val anchorEnd = anchorOffset - 8.0f - anchorWidth
        return IntOffset(
            x = with(density) { (menuWidth() + anchorEnd).dp.roundToPx() },
            y = with(density) { (mobileInset - 6).dp.roundToPx() },
        )
    }
}

package app.remote.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Layout of the video view over the fitted viewport: measured at exactly [width] x [height], placed at ([left],
 * [top]) inside a box of [boxWidth] x [boxHeight] (the layout's own size), so it may reach past the box.
 */
class ViewportLayout(
    private val width: Int,
    private val height: Int,
    private val boxWidth: Int,
    private val boxHeight: Int,
    private val left: Int,
    private val top: Int,
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(Constraints.fixed(width.coerceAtLeast(0), height.coerceAtLeast(0)))
        return scope.layout(boxWidth.coerceAtLeast(0), boxHeight.coerceAtLeast(0)) {
            placeable.place(left, top)
        }
    }
}

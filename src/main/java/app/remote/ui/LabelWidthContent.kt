/*
 * Fits a set of labels into equal columns and hands the children one shared text scale. It works
 * out a column width from the available width, measures each label with the TextMeasurer, and
 * keeps the smallest result of computeScale. That value is then provided through
 * ActionButton.LocalLabelScale to content, so every button label in the group uses the same scale.
 */
package app.remote.ui

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

class LabelWidthContent(
    private val density: Density,
    private val labels: ArrayList<String>,
    private val textStyle: TextStyle,
    private val maxColumns: Int,
    private val textMeasurer: TextMeasurer,
    private val content: @Composable () -> Unit,
) {

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val contentWidthDp = scope.maxWidth.value
        val gapPx = 6.0f
        val columns = maxColumns
        val columnGaps = columns - 1
        // Clamps the gap count so that a maxColumns of 0 or less never adds a negative gap width.
        val gapCount =
            if (columnGaps < 0) {
                0
            } else {
                columnGaps
            }
        val availableWidthDp = contentWidthDp - gapPx
        // Each gap takes 2 dp, each column then loses 4 dp, and the divisor is at least 1; for
        // example, 300 dp wide with 3 columns gives (294 − 4) / 3 − 4 ≈ 92.7 dp.
        val columnWidthDp =
            (availableWidthDp - gapCount * 2.0f) /
                (if (columns < 1) 1 else columns) -
                4.0f
        // Converted to whole pixels because TextMeasurer reports label widths in pixels.
        val columnWidthWithPadding = with(density) { columnWidthDp.dp.roundToPx() }
        // Smallest scale over all labels for one column; 1.0 when there are no labels
        val minScale =
            remember(labels, textStyle, columnWidthWithPadding) {
                var scale = 1.0f
                if (labels.isNotEmpty()) {
                    val firstTextWidth = textMeasurer.measure(labels[0], textStyle).size.width
                    scale =
                        computeScale(
                            firstTextWidth,
                            columnWidthWithPadding,
                        )
                    var index = 1
                    while (index < labels.size) {
                        val nextTextWidth = textMeasurer.measure(labels[index], textStyle).size.width
                        scale =
                            Math.min(
                                scale,
                                computeScale(
                                    nextTextWidth,
                                    columnWidthWithPadding,
                                ),
                            )
                        index++
                    }
                }
                scale
            }
        // Wraps content so the scale is read from composition and does not need to be passed down
        // through parameters.
        CompositionLocalProvider(ActionButton.LocalLabelScale provides minScale) {
            content()
        }
    }
}

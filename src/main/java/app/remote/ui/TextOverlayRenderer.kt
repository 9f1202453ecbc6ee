package app.remote.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/** BoxWithConstraints content: [label] on a single line, its font scaled so it fits the available width. */
internal fun textOverlayRenderer(
    label: String,
    textStyle: TextStyle,
    fontSizeSp: Float,
    textColor: Color,
    onLayout: (String, TextLayoutResult) -> Unit,
    textMeasurer: TextMeasurer,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    val maxWidthPx = constraints.maxWidth
    val fitScale = remember(label, textStyle, maxWidthPx) {
        // The label is measured at the unscaled style. The scale is cached and recomputed only
        // when the label, style or available width change.
        fitFontScale(textMeasurer.measure(label, textStyle).size.width, maxWidthPx)
    }
    val fittedStyle = textStyle.copy(fontSize = (fontSizeSp * fitScale).sp)
    Text(
        label,
        color = textColor,
        overflow = TextOverflow.Visible,
        softWrap = false,
        maxLines = 1,
        onTextLayout = { onLayout(label, it) },
        style = fittedStyle,
    )
}

/**
 * The font scale at which text measured [textWidthPx] wide fits [maxWidthPx]: 1 when it already
 * fits (or has no width), otherwise the ratio of the two, so the label only ever shrinks.
 */
internal fun fitFontScale(textWidthPx: Int, maxWidthPx: Int): Float =
    if (textWidthPx <= 0 || textWidthPx <= maxWidthPx) 1f else maxWidthPx.toFloat() / textWidthPx

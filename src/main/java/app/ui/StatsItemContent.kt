/*
 * Draws the string at the given index as one unwrapped, single-line Text in the shared style; the
 * index must lie within items.
 */
package app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle

internal class StatsItemContent(
    private val items: List<AnnotatedString>,
    private val textStyle: TextStyle,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Text(text = item, softWrap = false, maxLines = 1, style = textStyle)
    }
}

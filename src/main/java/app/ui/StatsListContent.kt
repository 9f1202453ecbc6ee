/*
 * Adds one lazy-list row per string, keyed by keyOffset plus the row's index, so an offset of 100
 * gives keys 100, 101 and so on. Each row is drawn by StatsItemContent.
 */
package app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle

internal class StatsListContent(
    val items: List<AnnotatedString>,
    val keyOffset: Int,
    pixelSize: TextStyle,
) : (LazyListScope) -> Unit {
    private val textStyle = pixelSize

    override fun invoke(scope: LazyListScope) {
        val key = IndexKey(keyOffset)
        val list = items
        val content = StatsItemContent(list, textStyle)
        scope.items(
            count = list.size,
            key = { index -> key(index, list[index]) },
            contentType = { null },
        ) { index -> content(this, index) }
    }
}

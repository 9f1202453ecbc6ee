/*
 * Derives a list item key by adding a fixed offset to the item's index.
 */
package app.ui

import androidx.compose.ui.text.AnnotatedString

internal class IndexKey(val offset: Int) : Function2<Int, AnnotatedString, Int> {
    override fun invoke(index: Int, item: AnnotatedString): Int = offset + index
}

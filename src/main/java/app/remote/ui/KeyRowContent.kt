/*
 * Turns a list of (key, label) pairs into the item lambda of a lazy list, where each index shows
 * its pair's label on a text button whose click writes the pair's key into style. The click lambda
 * is remembered per style and key, so recomposition reuses it. The index must lie within rows.
 */
package app.remote.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow

/** Item content for a row of selectable options; clicking one stores its key in [style]. */
fun KeyRowContent(
    rows: List<Pair<String, String>>,
    style: MutableState<String>,
    enabled: Boolean,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
                val (first, second) = rows[index]
                val onClick = remember(style, first) { { style.value = first } }
                TextButton(
                    onClick = onClick,
                    enabled = enabled,
                ) {
                    // Long labels are cut to one line with an ellipsis rather than wrapping.
                    Text(text = second, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
}

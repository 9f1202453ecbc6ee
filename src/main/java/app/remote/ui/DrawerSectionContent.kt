/*
 * Lays out a list of gesture items inside a column, one row per item with an icon above nothing
 * but beside a localized title and a localized instruction, separated by dividers. The `padding`
 * value sets the icon's square size in dp and `spacing` the gap after it, and both also feed the
 * divider inset.
 */
package app.remote.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import app.ui.ThemeColors.TextPrimary
import app.ui.ThemeColors.TextSecondary

internal class DrawerSectionContent(
    private val sections: List<GestureItem>,
    private val spacing: Float,
    private val padding: Float,
) {
    @Composable
    fun ColumnScope.Content() {
        // Each item becomes one row, merged for accessibility so its texts are read as one
        // element; a divider follows every item but the last, so three items give two, each inset
        // 52dp when padding is 24 and spacing 12.
        sections.forEachIndexed { index, item ->
            Row(
                modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(spacing.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(painterResource(item.artwork), contentDescription = null, modifier = Modifier.size(padding.dp))
                // weight(1f) gives the text column all width left after the icon and gap, so long
                // text wraps within the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(localizedText(item.title), color = TextPrimary, fontSize = 15.sp, lineHeight = 20.sp)
                    Text(localizedText(item.instruction), color = TextSecondary, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
            // Divider between items, inset past the icon and its spacing
            if (index < sections.size - 1) DrawerItemDivider((16f + padding + spacing).dp)
        }
    }
}

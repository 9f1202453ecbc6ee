package app.remote.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.ThemeColors

/** One row of the gesture help in the drawer: its artwork, title and instruction (GestureHelpRow). */
typealias GestureItem = GestureHelpRow

/** A label's text in the current language. */
@Composable
fun localizedText(text: LabelProvider): String = text.labelAt(0)

/** The thin line between two drawer rows, inset by [start] from the left edge. */
@Composable
fun DrawerItemDivider(start: Dp) {
    HorizontalDivider(Modifier.padding(start = start), thickness = 1.dp, color = ThemeColors.outline)
}

package app.remote.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Moved from ActionButton.kt (its settings pieces): the divider between settings sections and the values it uses.

/** Color of the line between settings sections. */
val DividerColor: Color = Color(0x1FFFFFFF)

/** Horizontal padding of section titles, dividers and rows. */
val HorizontalPadding = 16.dp

/** Thin line between two settings sections. */
@Composable
fun SettingsDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = HorizontalPadding, top = 6.dp, end = HorizontalPadding),
        color = DividerColor,
    )
}

package app.remote.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import app.ui.ThemeColors

/** The line between two connection record rows, in the colour SessionDetails divides its rows with. */
@Composable
fun RecordDivider() {
    HorizontalDivider(color = ThemeColors.outline)
}

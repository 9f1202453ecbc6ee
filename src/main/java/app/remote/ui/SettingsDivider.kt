package app.remote.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import app.ui.ThemeColors

/** The thin line between two rows of a settings group (a plain full-width divider in the outline colour). */
@Composable
internal fun SettingsDivider() {
    HorizontalDivider(color = ThemeColors.outline)
}

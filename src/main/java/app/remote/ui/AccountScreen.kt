@file:JvmName("AccountScreenKt")

package app.remote.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.ThemeColors

/** Colour of the labels of text buttons on the account screens. */
val textButtonColor = ThemeColors.accentBlue

/** A settings row that runs [onClick] when tapped; a disabled row shows muted and ignores taps. */
@Composable
fun clickableRow(title: String, subtitle: String?, icon: SettingsIcon, enabled: Boolean = true, onClick: () -> Unit) {
    SettingsItem(title, subtitle, icon, enabled, onClick)
}

/** Vertical gap between two rows, [height] dp high (0 for a plain row break). */
@Composable
fun verticalSpacer(height: Int = 8) {
    Spacer(Modifier.height(height.dp))
}

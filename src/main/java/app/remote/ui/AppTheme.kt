package app.remote.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.ui.ThemeColors

/** The app's theme: Material 3 with the app's dark palette (ThemeColors). */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ThemeColors.terminalTextStyle, content = content)
}

package app.ui

import androidx.compose.ui.graphics.Color

/** Colours of the shared dialog, button and text components in this package. */
object AppColors {
    val primary = Color(0xFF1F6FEB)
    val primaryBorder = Color(0xFF1F6FEB)
    val accent = Color(0xFF0E8A7A)
    val accentBorder = Color(0xFF0E8A7A)
    val surface = Color(0xFFFFFFFF)
    val outline = Color(0xFFD0D4DA)
    val textPrimary = Color(0xFF1B1F24)
    val textSecondary = Color(0xFF5B6470)
    val textDisabled = Color(0xFFA3A9B1)
}

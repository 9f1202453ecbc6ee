package app.remote.theme

import androidx.compose.ui.graphics.Color
import app.ui.ThemeColors

/**
 * The names the remote screens read their colours under, each pointed at the app's dark palette
 * (app.ui.ThemeColors, the one MaterialTheme uses). app.theme.AppColors and theme.AppColors are this object.
 */
object AppColors {
    val accent: Color = ThemeColors.accent
    val highlight: Color = ThemeColors.highlight
    val progress: Color = ThemeColors.accent
    val onAccent: Color = ThemeColors.accentTeal
    val textPrimary: Color = ThemeColors.textPrimary
    val onSurface: Color = ThemeColors.textPrimary
    val textSecondary: Color = ThemeColors.textSecondary
    val muted: Color = ThemeColors.mutedText
    val hintText: Color = ThemeColors.textSecondary
    val surface: Color = ThemeColors.surface
    val outline: Color = ThemeColors.outline
    val warning: Color = ThemeColors.Warning

    /** A switch or toggle label that can be used, and one that cannot. */
    val Active: Color = ThemeColors.accent
    val Inactive: Color = ThemeColors.textSecondary

    val menuBackground: Color = ThemeColors.surface
    val menuBorder: Color = ThemeColors.outline
    val menuText: Color = ThemeColors.textPrimary

    val closeBackground: Color = ThemeColors.surface
    val closeBorder: Color = ThemeColors.outline
    val closeIcon: Color = ThemeColors.closeIcon

    val pressedBackground: Color = ThemeColors.Pressed

    /** A guess: the accent at low alpha, so a selected row stands apart from a pressed one and its text stays readable. */
    val selectedBackground: Color = ThemeColors.accent.copy(alpha = 0.16f)
}

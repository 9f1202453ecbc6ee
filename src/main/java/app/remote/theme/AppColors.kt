package app.remote.theme

import androidx.compose.ui.graphics.Color
import app.ui.ThemeColors

/**
 * The names the remote screens read their colours under, each pointed at the app's dark palette
 * (app.ui.ThemeColors, the one MaterialTheme uses). app.theme.AppColors, theme.AppColors and the Palette and
 * RemoteColors of both theme packages are this object.
 */
object AppColors {
    val accent: Color = ThemeColors.accent
    val highlight: Color = ThemeColors.highlight
    val progress: Color = ThemeColors.accent
    val onAccent: Color = ThemeColors.accentTeal
    val textPrimary: Color = ThemeColors.textPrimary
    val onSurface: Color = ThemeColors.textPrimary
    val textSecondary: Color = ThemeColors.textSecondary
    val textMuted: Color = ThemeColors.mutedText
    val textDisabled: Color = ThemeColors.keyBarTextDisabled
    val muted: Color = ThemeColors.mutedText
    val hintText: Color = ThemeColors.textSecondary
    val surface: Color = ThemeColors.surface
    val outline: Color = ThemeColors.outline
    val border: Color = ThemeColors.outline
    val fieldBorder: Color = ThemeColors.outline
    val background: Color = ThemeColors.background
    val surfaceVariant: Color = ThemeColors.panel
    val card: Color = ThemeColors.cardBackground
    val foreground: Color = ThemeColors.textPrimary
    val error: Color = ThemeColors.Error
    val errorBorder: Color = ThemeColors.Error
    val attention: Color = ThemeColors.Warning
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

    /** Rows of a picker list and its drag handle. */
    val itemBackground: Color = ThemeColors.surface
    val itemPressed: Color = ThemeColors.Pressed
    val itemText: Color = ThemeColors.textPrimary
    val handle: Color = ThemeColors.outline
    val borderActive: Color = ThemeColors.outlineActive
    val borderInactive: Color = ThemeColors.outline

    /** A guess: the accent at low alpha, so a selected row stands apart from a pressed one and its text stays readable. */
    val selectedBackground: Color = ThemeColors.accent.copy(alpha = 0.16f)
}

/** Single colour names the remote screens import from this package. */
val TextMuted: Color = AppColors.textMuted
val RemoteBackground: Color = ThemeColors.base
val RemoteOnBackground: Color = ThemeColors.textPrimary

typealias Palette = AppColors

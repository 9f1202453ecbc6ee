package theme

import androidx.compose.ui.graphics.Color

/** The remote screens' colour names (app.remote.theme.AppColors). */
typealias AppColors = app.remote.theme.AppColors
typealias Palette = app.remote.theme.AppColors
typealias RemoteColors = app.remote.theme.AppColors

/** The title and body text of an animated panel. */
val PanelTitleColor: Color = AppColors.textPrimary
val PanelBodyColor: Color = AppColors.textSecondary

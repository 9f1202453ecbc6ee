package theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.ui.primaryButtonBorder
import app.ui.primaryButtonColors

/** The remote screens' colour names (app.remote.theme.AppColors). */
typealias AppColors = app.remote.theme.AppColors
typealias Palette = app.remote.theme.AppColors
typealias RemoteColors = app.remote.theme.AppColors

/** The title and body text of an animated panel. */
val PanelTitleColor: Color = AppColors.textPrimary
val PanelBodyColor: Color = AppColors.textSecondary

/** The animated panel's buttons: the app's primary button colours and outline (app.ui.primaryButtonColors/Border). */
@Composable
fun panelButtonColors(): ButtonColors = primaryButtonColors()

fun panelButtonBorder(enabled: Boolean): BorderStroke = primaryButtonBorder(enabled)

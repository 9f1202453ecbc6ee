package app.remote.ui

import androidx.compose.ui.graphics.Color
import app.ui.ThemeColors

/** The text colour of a quick reply in the list: the theme's primary text (a guess; the first commit names only it). */
val QuickReplyTextColor: Color = ThemeColors.textPrimary

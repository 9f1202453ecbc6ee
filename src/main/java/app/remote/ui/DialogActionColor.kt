package app.remote.ui

import androidx.compose.ui.graphics.Color
import app.theme.AppColors

/** The text colour of a dialog's action buttons. A guess: the first commit gives no value, so the accent colour. */
internal val DialogActionColor: Color = AppColors.accent

package app.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** A dialog's body text (app.remote.theme.DialogBodyText). */
@Composable
fun DialogBodyText(text: String, modifier: Modifier = Modifier, color: Color = AppColors.textPrimary) =
    app.remote.theme.DialogBodyText(text, modifier, color)

package app.remote.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.ui.ButtonVariant
import app.ui.ButtonWithVariant
import app.ui.PlainText

/** The remote dialogs' name for the button variants (app.ui.ButtonVariant). */
typealias ButtonStyle = ButtonVariant

/** A dialog's body text: app.ui.PlainText under the name the remote dialogs call. */
@Composable
fun DialogBodyText(text: String, modifier: Modifier = Modifier, color: Color = AppColors.textPrimary) =
    PlainText(text, modifier, color)

/** A dialog's button: app.ui.ButtonWithVariant; a null modifier is the plain one. */
@Composable
fun DialogButton(text: String, onClick: () -> Any?, modifier: Modifier? = null, style: ButtonStyle = ButtonStyle.SECONDARY) =
    ButtonWithVariant(text, { onClick() }, modifier ?: Modifier, style)

package app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import app.remote.ui.Dialogs as RemoteDialogs
import app.remote.ui.ResourceString

/**
 * The same button is emitted whichever mode is passed; only the invoke branches test mode.
 */
class AlertDialogContent2(
    val onClick: () -> Unit,
    val contentColor: FocusRequester,
    val mode: Int
) :
    Function3<AlertDialogScope, Composer, Int, Unit> {
    override fun invoke(alertDialogScope: AlertDialogScope, composer: Composer, changed: Int) {
        when (mode) {
        0 -> {
            // Skips only when the changed flags have 0x10 set and 0x01 clear and the composer
            // allows skipping. skipToGroupEnd then keeps the button already emitted.
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                val label = RemoteDialogs.resolveStringComposable(
                    ResourceString(2131690911),
                    composer
                )
                // The contentColor requester is attached to this button's modifier, so requesting
                // focus on it moves focus to the button.
                Dialogs.ButtonWithVariant(
                    label,
                    onClick,
                    Modifier.focusRequester(contentColor),
                    null,
                    false,
                    false,
                    0,
                    composer,
                    0,
                    120
                )
            }
        }

        else -> {
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                val label = RemoteDialogs.resolveStringComposable(
                    ResourceString(2131690911),
                    composer
                )
                Dialogs.ButtonWithVariant(
                    label,
                    onClick,
                    Modifier.focusRequester(contentColor),
                    null,
                    false,
                    false,
                    0,
                    composer,
                    0,
                    120
                )
            }
        }
    }
    }
}

/*
 * Renders one dialog button: kind 0 gives the primary confirm button, any other kind the default
 * dismiss button, both calling the same onClick.
 */
package app.remote.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.ui.ButtonVariant
import app.ui.ButtonWithVariant

class CodowDialogContent(
    private val kind: Int,
    private val resources: RemoteTakeoverPromptText,
    private val onClick: () -> Unit,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        if (kind == 0) ButtonWithVariant(resolveStringComposable(resources.confirm), onClick, variant = ButtonVariant.PRIMARY)
        else ButtonWithVariant(resolveStringComposable(resources.dismiss), onClick)
    }
}

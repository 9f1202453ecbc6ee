/*
 * Emits one dialog button that runs the stored onClick and attaches the contentColor
 * FocusRequester, so other code can move keyboard focus onto it.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource

/**
 * The same button is emitted whichever mode is passed.
 */
class AlertDialogContent2(
    val onClick: () -> Unit,
    val contentColor: FocusRequester,
    val mode: Int
) {
    @Composable
    fun Content(scope: RowScope) {
        // The label is a fixed string resource, so it stays the same whatever onClick, focus
        // requester or mode is held.
        ButtonWithVariant(stringResource(2131690911), onClick, Modifier.focusRequester(contentColor))
    }
}

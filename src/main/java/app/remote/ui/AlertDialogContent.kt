/*
 * Renders one of two things for an alert dialog, chosen by kind. Kind 0 gives a full-screen
 * overlay box whose pointer handling and semantics are both built around the shared boolean state.
 * Every other kind gives a single action button labelled from one string resource, whose action
 * wraps the same state together with a kind-specific code.
 */
package app.remote.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import app.common.StateAction
import app.ui.Dialogs
import app.ui.ThemeColors

class AlertDialogContent @JvmOverloads constructor(
    private val context: Context,
    private val state: MutableState<Boolean>,
    private val kind: Int = 0,
) {
    @Composable operator fun invoke(scope: Any) {
        when (kind) {
            0 -> {
                // Full-screen overlay shown inside AnimatedVisibility
                val background = Modifier.fillMaxSize().background(ThemeColors.Overlay, RectangleShape)
                // The handler is remembered per state object, so recomposition reuses it. It is
                // also the pointerInput key, so the gesture block restarts only when the state
                // object changes.
                val pointerHandler = remember(state) { OverlayPointerHandler(state, null, 2) }
                val withPointer = background.pointerInput(pointerHandler, pointerHandler)
                val properties = remember(context, state) { OverlaySemantics(context, state, 1) }
                Box(withPointer.semantics(mergeDescendants = false, properties = properties))
            }
            1 -> {
                val text = context.getString(2131690911)
                // Kind 1, kind 2 and every other value differ only in the code passed to
                // StateAction: 15, 16 and 17.
                Dialogs.ActionButton(text, remember(state) { StateAction(15, state) })
            }
            2 -> {
                val text = context.getString(2131690911)
                Dialogs.ActionButton(text, remember(state) { StateAction(16, state) })
            }
            else -> {
                val text = context.getString(2131690911)
                Dialogs.ActionButton(text, remember(state) { StateAction(17, state) })
            }
        }
    }
}

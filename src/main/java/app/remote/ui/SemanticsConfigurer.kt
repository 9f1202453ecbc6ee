/*
 * Sets a node's accessibility semantics. Mode 0 describes the node by the connect title and adds
 * one custom action labelled with the pair title, and any other mode describes it by the settings
 * title and marks it as a clickable button. Labels are resolved from the context each time invoke
 * runs.
 */
package app.remote.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role

class SemanticsConfigurer(
    private val context: Context,
    private val deviceState: MutableState<Any>,
    private val mode: Int
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        when (mode) {
            0 -> {
                semantics.contentDescription = Dialogs.resolveString(RemotePageTexts.connectTitle, context)
                val actionLabel = Dialogs.resolveString(RemotePageTexts.pairTitle, context)
                semantics.customActions = listOf(
                    CustomAccessibilityAction(actionLabel) { deviceState.value; true }
                )
            }
            else -> {
                semantics.contentDescription = Dialogs.resolveString(RemotePageTexts.settingsTitle, context)
                semantics.role = Role.Button
                // Like the custom action in mode 0, the click handler only reads deviceState.value
                // and returns true, which reports the action as handled.
                semantics.onClick { deviceState.value; true }
            }
        }
    }
}

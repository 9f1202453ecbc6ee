package app.remote.ui

import androidx.compose.runtime.MutableState
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a saved shortcut through [launchPanelEffect].
 */
class ShortcutClickAction(
    val viewModel: ControllerViewModel,
    val navigator: CoroutineScope,
    val theme: ControllerActionHandler,
    val enabled: Boolean,
    val delayMillis: Long,
    val callbacks: PanelCallbacks,
    val pendingState: MutableState<String?>,
    val visibleState: MutableState<Boolean>,
) : (KeyShortcut) -> Unit {
    override fun invoke(shortcut: KeyShortcut) {
        // The request is passed as a block, so launchPanelEffect decides whether and when it runs.
        // This class only adapts the request to a (KeyShortcut) -> Unit.
        launchPanelEffect(navigator, theme, enabled, delayMillis, callbacks, viewModel, pendingState, visibleState) {
            viewModel.requestShortcutCombination(shortcut)
        }
    }
}

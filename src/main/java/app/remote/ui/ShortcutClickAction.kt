package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a saved shortcut through [launchPanelEffect].
 */
class ShortcutClickAction(
    val viewModel: ControllerViewModel,
    val navigator: CoroutineScope,
    val theme: SyncEngine?,
    val enabled: Boolean,
    val delayMillis: Long,
    val callbacks: RemoteInputTarget?,
    val pendingState: MutableState<String?>,
    val visibleState: State<Long>,
) : (KeyCombination) -> Unit {
    override fun invoke(shortcut: KeyCombination) {
        // The request is passed as a block, so launchPanelEffect decides whether and when it runs.
        // This class only adapts the request to a (KeyCombination) -> Unit.
        launchPanelEffect(navigator, theme, enabled, delayMillis, callbacks, viewModel, pendingState, visibleState) {
            viewModel.requestShortcutCombination(shortcut)
        }
    }
}

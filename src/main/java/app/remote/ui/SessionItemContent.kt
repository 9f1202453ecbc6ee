package app.remote.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import com.obdavan.remote.controller.ControllerViewModel
import common.CoroutineUtils
import kotlinx.coroutines.CoroutineScope
import panel.PanelState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Renders one row of a lazy list; index must be a valid position in items.
 */
internal class SessionItemContent(
    private val items: List<Pair<String, String>>,
    private val scope: CoroutineScope,
    private val callbacks: SyncEngine,
    private val expanded: Boolean,
    private val selectedState: MutableState<Long>,
    private val timeoutMillis: Long,
    private val pendingState: MutableState<TextFieldValue>,
    private val listener: RemoteInputTarget,
    private val viewModel: ControllerViewModel,
    private val visible: Boolean,
    private val itemState: MutableState<ImeAction?>,
    private val uiState: MutableState<*>,
) {
    @Composable
    fun Content(
        lazyItem: LazyItemScope,
        index: Int,
    ) {
        val pair = items[index]
        val key = pair.first
        val labelRes = pair.second
        // Remembered click handler, rebuilt only when one of its inputs changes.
        val handler = remember(
            scope,
            callbacks,
            expanded,
            selectedState,
            timeoutMillis,
            pendingState,
            listener,
            viewModel,
            key,
        ) {
            SessionItemAction(
                viewModel = viewModel,
                key = key,
                scope = scope,
                callbacks = callbacks,
                expanded = expanded,
                timeoutMillis = timeoutMillis,
                listener = listener,
                selectedState = selectedState,
                pendingState = pendingState,
                pendingAction = itemState,
            )
        }
        val variant = PaddingValues(horizontal = 12.dp)
        // uiState must hold a PanelState. The row is enabled only while visible, itemState's flag
        // is clear and no request is active.
        val isEnabled = visible && !isFlagSet(itemState) && (uiState.value as PanelState).activeRequest == null

        CoroutineUtils.runPanel(
            handler,
            null,
            isEnabled,
            null,
            null,
            null,
            variant,
            null,
        ) { ButtonContent(labelRes) }
    }
}

/** Whether [state] holds a pending value (an IME action waiting to be sent). A guess from the name and its caller. */
internal fun isFlagSet(state: MutableState<*>): Boolean = state.value != null

/** A session row's button label: the item's text as given. */
@Composable
internal fun ButtonContent(label: String) {
    Text(label)
}

/**
 * A session row's click: while the editor does not compose, sends the row's [key] as a key action through
 * [launchPanelEffect], as the editor's Done action sends enter. Sending the key by name is a guess from the row's pair.
 */
internal class SessionItemAction(
    private val viewModel: ControllerViewModel,
    private val key: String,
    private val scope: CoroutineScope,
    private val callbacks: SyncEngine,
    private val expanded: Boolean,
    private val timeoutMillis: Long,
    private val listener: RemoteInputTarget,
    private val selectedState: MutableState<Long>,
    private val pendingState: MutableState<TextFieldValue>,
    private val pendingAction: MutableState<ImeAction?>,
) : () -> Unit {
    override fun invoke() {
        if (isComposing(pendingState.value)) return
        launchPanelEffect(scope, callbacks, expanded, timeoutMillis, listener, viewModel, pendingAction, selectedState) {
            viewModel.sendActionIfAllowed(key)
        }
    }
}

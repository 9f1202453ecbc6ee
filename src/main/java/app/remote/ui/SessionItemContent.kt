package app.remote.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obdavan.remote.controller.ControllerViewModel
import common.CoroutineUtils
import kotlinx.coroutines.CoroutineScope
import panel.PanelState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

/**
 * Renders one row of a lazy list; index must be a valid position in items.
 */
internal class SessionItemContent(
    private val items: List<Pair<String, String>>,
    private val scope: CoroutineScope,
    private val callbacks: SyncEngine,
    private val expanded: Boolean,
    private val selectedState: MutableState<Any?>,
    private val timeoutMillis: Long,
    private val pendingState: MutableState<Any?>,
    private val listener: RemoteInputTarget,
    private val viewModel: ControllerViewModel,
    private val visible: Boolean,
    private val itemState: MutableState<Any?>,
    private val uiState: MutableState<Any?>,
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
            )
        }
        val variant = PaddingValues(horizontal = 12.dp)
        // uiState must hold a PanelState. The row is enabled only while visible, itemState's flag
        // is clear and no request is active.
        val isEnabled = visible && !isFlagSet(itemState) && (uiState.value as PanelState).activeRequest == null

        CoroutineUtils.runPanel(
            handler as () -> Unit,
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

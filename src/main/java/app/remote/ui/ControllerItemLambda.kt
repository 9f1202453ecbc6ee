/*
 * Item-content callables for lazy lists: each invoke reads the list entry at the given index and
 * composes its row. ControllerItemLambda shows a discovered device, marks it selected when its id
 * matches selectedTvId, and offers a remove action only for removable devices.
 * OptionListItemLambda shows an option title. When it is enabled and tapped, it sets busy,
 * pendingId and errorMessage, then calls viewModel.selectOption in a coroutine and records any
 * failure message in errorMessage.
 */
package app.remote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.unit.dp
import app.feedback.SelectionFeedback
import app.itemorder.IndexedItemModifier
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.ArrayList
import kotlin.coroutines.cancellation.CancellationException

class ControllerItemLambda(
    private val devices: ArrayList<DiscoveredDeviceUi>,
    private val viewModel: ControllerViewModel,
    private val feedback: SelectionFeedback,
    private val onDeviceSelected: (String) -> Unit,
    private val scope: CoroutineScope,
    private val selectedTvId: MutableState<String>,
    private val connectAttempts: MutableIntState,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // index must be inside devices; an out-of-range index throws.
        val device = devices[index]
        // Items are numbered from 1.
        Box(modifier = Modifier.composed(factory = IndexedItemModifier(index + 1))) {
            val selected = selectedTvId.value == device.deviceId
            // A removal callback is passed only when isRemovable accepts the device; otherwise
            // renderSelectionRow receives null.
            val onRemove: (() -> Unit)? = if (isRemovable(device)) {
                { viewModel.removeDevice(device) }
            } else {
                null
            }
            renderSelectionRow(
                device,
                {
                    // The shared selection is written before onDeviceSelected runs, so the
                    // callback already sees the new id in selectedTvId.
                    selectedTvId.value = device.deviceId
                    onDeviceSelected(device.deviceId)
                },
                onRemove,
                selected,
            )
        }
    }
}

class OptionListItemLambda(
    private val options: List<OptionItem>,
    private val selected: SelectedOption?,
    private val busy: MutableState<Boolean>,
    private val pendingId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val viewModel: ControllerViewModel,
    private val errorMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val option = options[index]
        // The current option and any option while busy cannot be picked.
        val enabled = !busy.value && option.id != selected?.id
        Text(
            text = option.title,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) {
                    // busy is set before the coroutine starts, so the next composition disables
                    // every item until selectOption finishes.
                    busy.value = true
                    pendingId.value = option.id
                    errorMessage.value = null
                    scope.launch {
                        try {
                            viewModel.selectOption(option.id)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Falls back to toString when the exception has no message, so a
                            // failure always leaves a non-null errorMessage.
                            errorMessage.value = e.message ?: e.toString()
                        } finally {
                            // busy is reset however selectOption ends.
                            busy.value = false
                        }
                    }
                }
                .padding(vertical = 12.dp),
        )
    }
}

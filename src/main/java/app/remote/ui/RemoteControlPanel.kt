package app.remote.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdavan.remote.controller.ControllerViewModel

/**
 * The main screen's panel (ConnectionRecordsScreenContent kind 1): the message, if any, over the controller's
 * devices; back closes the screen ([onClose]) and a tapped device goes to [onEvent] by its id. Guess: the panel's own
 * layout is not in the tree, so this is its plainest form (one row of text per device).
 */
@Composable
internal fun RemoteControlPanel(
    state: ControllerUiState,
    message: String?,
    onClose: () -> Unit,
    onEvent: (String) -> Unit,
    viewModel: ControllerViewModel,
) {
    val page = rememberSaveable { mutableStateOf<MainPanelPage?>(null) }
    if (MainPanelPageContent(page, viewModel)) return
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        MainPanelEntries(state, page, viewModel)
        if (message != null) Text(message, Modifier.padding(16.dp))
        LazyColumn(Modifier.fillMaxWidth()) {
            items(state.devices, key = { it.deviceId }) { device ->
                Text(
                    device.alias ?: device.displayName,
                    Modifier.fillMaxWidth().clickable { onEvent(device.deviceId) }.padding(16.dp),
                )
            }
        }
    }
}

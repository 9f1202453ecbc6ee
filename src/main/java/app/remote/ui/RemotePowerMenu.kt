package app.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import app.ui.AuthorizeActions
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The remote screen's power menu, in its tools: the actions that the live host offers (power.availability), each
 * started as ControllerViewModelActions 11 (prepareRemotePower) starts it ([ControllerViewModel.runPowerAction]); the
 * phase's status row (renderPhase: a spinner while it runs, the outcome, a status query when it is unclear); while the
 * request waits on the user ("authorize", "confirm") a dialog whose actions (AuthorizeActions) confirm
 * ([ControllerViewModel.confirmRemotePower]: authorize and reconnect, or commit) or drop the request.
 */
@Composable
internal fun RemotePowerMenu(state: ControllerUiState, viewModel: ControllerViewModel) {
    val hostId = state.liveSessionHostId ?: return
    val power = state.remotePower
    // The host's offer is asked for while the menu shows and has none (a reconnect clears it, and ends or stalls a
    // request over the old session's lane: the next one goes over the new).
    LaunchedEffect(hostId) {
        while (true) {
            if (viewModel.uiState.value.remotePower.availableActions.isEmpty()) runCatching { withTimeoutOrNull(3_000L) { viewModel.loadRemotePowerActions() } }
            delay(2_000L)
        }
    }
    Text(stringResource(R.string.remote_action_function_0265), color = ThemeColors.textPrimary, fontSize = 15.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        power.availableActions.sorted().forEach { action ->
            SelectorButton(powerLabel(action), {
                viewModel.viewModelScope.launch { viewModel.runPowerAction(hostId, action) }
            }, enabled = power.phase in setOf("idle", "done", "error"))
        }
    }
    renderPhase(power, viewModel::queryRemotePowerStatus)
    val action = power.action ?: return
    if (power.phase != "confirm" && power.phase != "authorize") return
    val text = if (power.phase == "confirm") {
        stringResource(R.string.h31_power_confirm, powerLabel(action), power.hostName ?: hostId)
    } else {
        stringResource(R.string.h31_power_authorize, powerLabel(action))
    }
    val cancel = {
        viewModel.pendingPowerRequest = null
        viewModel.uiState.value = viewModel.uiState.value.copy(remotePower = power.copy(phase = "idle"))
    }
    AlertDialog(
        onDismissRequest = cancel,
        text = { Text(text) },
        confirmButton = { AuthorizeActions(power, viewModel::confirmRemotePower, cancel) },
    )
}

/** An action's label: restart and shutdown by name, any other as the host names it. */
@Composable
private fun powerLabel(action: String): String = when (action) {
    "restart" -> stringResource(R.string.h31_power_restart)
    "shutdown" -> stringResource(R.string.h31_power_shutdown)
    else -> action
}

package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel

/**
 * This phone's presence in the account: registering claims the phone as an account device; a heartbeat reads the
 * device directory again (a guess: no separate presence request is named).
 */
internal class PresenceReporter(private val viewModel: ControllerViewModel) {
    suspend fun register() {
        val directory = requireNotNull(viewModel.accountService).claimDevice()
        viewModel.uiState.value = viewModel.uiState.value.copy(accountDeviceDirectory = directory)
    }

    suspend fun heartbeat() = viewModel.deviceRegistration.refresh()
}

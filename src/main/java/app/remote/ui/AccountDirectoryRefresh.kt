package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel

/** Loads the signed-in account's device directory into ControllerUiState.accountDeviceDirectory (after sign-in). */
internal class AccountDirectoryRefresh(private val viewModel: ControllerViewModel) {
    suspend fun refresh() {
        val directory = requireNotNull(viewModel.accountService).fetchDirectory()
        viewModel.uiState.value = viewModel.uiState.value.copy(accountDeviceDirectory = directory)
    }
}

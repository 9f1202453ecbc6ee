/*
 * Runs a controller update for one device id: kind 0 forwards a power action, other kinds reload
 * account rights and deletion status.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CancellationException

class ControllerStateUpdater(
    private val kind: Int,
    private val viewModel: ControllerViewModel,
    private val deviceId: String,
) {
    suspend operator fun invoke(value: Any?): Any? =
        if (kind == 0) viewModel.runPowerAction(deviceId, value as String) else syncAccount()

    private suspend fun syncAccount() {
        runCatching {
            // A missing accountService throws here and is swallowed like other non-cancellation
            // failures.
            val client = requireNotNull(viewModel.accountService)
            val rights = client.fetchDataRights()
            val deletion = if (rights.deletionSupported) client.fetchDeletionRequest() else null
            rights to deletion
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()?.let { (rights, deletion) ->
            if (viewModel.currentSessionId() == deviceId) {
                // Results are kept only while deviceId is still the current session.
                viewModel.uiState.value = viewModel.uiState.value.copy(accountDataRights = rights, accountDeletionStatus = deletion)
            }
        }
    }
}

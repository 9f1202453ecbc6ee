/*
 * Watches controller UI states and, for signed-in accounts only, copies the computer names from
 * the account device directory into the view model.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.reminder.reminderComputerNamesFrom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class PairedHostCollector(
    val viewModel: ControllerViewModel,
    scope: CoroutineScope
) : FlowCollector<ControllerUiState> {
    override suspend fun emit(state: ControllerUiState) {
        if (state.accountMode != "signed-in") {
            return
        }
        val list = state.accountDeviceDirectory
        val names = reminderComputerNamesFrom(list)
        // An empty list, or one equal to the cached list, is skipped, so unchanged states make no
        // replace call.
        if (names.isNotEmpty() && names != viewModel.hostCache) {
            viewModel.hostCache = names
            // The cache is set before replace and any failure is swallowed, so a failed replace is
            // not retried for the same names.
            runCatching { viewModel.computerNames.replace(names) }
        }
    }
}

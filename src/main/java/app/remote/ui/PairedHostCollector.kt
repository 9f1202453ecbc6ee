package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.reminder.reminderComputerNamesFrom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import remote.session.CaptureSourceUtils
import remote.session.RemoteMediaState

class PairedHostCollector(
    val viewModel: ControllerViewModel,
    scope: CoroutineScope
) : FlowCollector<ControllerUiState> {
    /**
     * Only signed-in state is handled; any other account mode leaves the cached names and the
     * computerNames list untouched.
     */
    override suspend fun emit(state: ControllerUiState) {
        if (state.accountMode != "signed-in") {
            return
        }
        val list = state.accountDeviceDirectory
        val names = reminderComputerNamesFrom(list)
        // An empty name list never clears the cache, and an unchanged list skips replace, so
        // repeated emissions of the same directory cost nothing.
        if (names.isNotEmpty() && names != viewModel.hostCache) {
            // The cache is set before replace runs, so if replace throws, the same list is not
            // retried on the next emission.
            viewModel.hostCache = names
            runCatching { viewModel.computerNames.replace(names) }
        }
    }
}

class RemoteMediaCollector(
    val viewModel: ControllerViewModel
) : FlowCollector<RemoteMediaState> {
    override suspend fun emit(value: RemoteMediaState) {
        // Merges only when both the incoming media state and the current UI state are public
        // sessions.
        if (value.sessionType == "public" && viewModel.uiState.value.sessionType == "public") {
            val current = viewModel.uiState.value
            val hostName = value.hostName ?: viewModel.uiState.value.remoteHostName
            val selectedSource: String?
            if (viewModel.settings.isScreenPickerEnabled() && value.screenCount > 1L) {
                val sourceId = value.captureSource?.id
                if (sourceId == "screen:primary" && viewModel.uiState.value.pinnedSource == null) {
                    // Follow the primary screen unless a non-screen source is selected.
                    val previous = viewModel.uiState.value.selectedSource
                    selectedSource = if (previous == null || !previous.startsWith("screen:")) previous else "screen:primary"
                } else {
                    selectedSource = viewModel.uiState.value.selectedSource
                }
            } else {
                selectedSource = viewModel.uiState.value.selectedSource
            }
            // An update with no sources keeps the previous options instead of emptying the picker.
            val sources = if (value.sources.isNotEmpty()) {
                CaptureSourceUtils.sourceList(value.sources)
            } else {
                viewModel.uiState.value.sourceOptions
            }
            val updated = current.copy(
                remoteHostName = hostName,
                sourceOptions = sources,
                selectedSource = selectedSource
            )
            // The UI state is written only when the merged copy differs from the current one.
            if (updated != viewModel.uiState.value) {
                viewModel.uiState.value = updated
            }
        }
        if (value.connected) {
            viewModel.connectTimeoutJob?.cancel()
            // The prompt is only marked pending, and only while it has not been shown yet.
            if (value.sessionType == "public" && viewModel.settings.isScreenPickerEnabled() && !viewModel.screenPickerPrompt.shown) {
                val prompt = viewModel.screenPickerPrompt
                if (!prompt.shown) {
                    prompt.pending = true
                }
            }
        } else if (value.connectionState == "FAILED" || value.connectionState == "RECONNECTING") {
            viewModel.onConnectionProblem(value.connectionState)
        }
    }
}

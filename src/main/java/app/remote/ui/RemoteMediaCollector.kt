package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.flow.FlowCollector
import remote.session.CaptureSourceUtils
import remote.session.RemoteMediaState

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
                    selectedSource = if (previous != null && !previous.startsWith("screen:")) previous else "screen:primary"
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

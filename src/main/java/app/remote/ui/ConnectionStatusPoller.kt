/*
 * Checks once per call whether a connection's preview and media channel became ready, and
 * publishes the result to the ControllerViewModel. Before and after its waits, the poll stops
 * unless the session id, connection key and status token, the last compared by identity, still
 * match, so no result is written for a connection that has since been replaced.
 */
package app.remote.ui

import android.os.SystemClock
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

private class ConnectionStatusPoller(
    private val sessionId: Long,
    private val viewModel: ControllerViewModel,
    private val connectionKey: String,
    private val expectedToken: Any,
    private val deadlineMillis: Long,
) {
    suspend fun poll() {
        delay(60L)
        // Stop if the session changed while waiting.
        if (
            sessionId != viewModel.connectionSessionId ||
            connectionKey != viewModel.connectionKey ||
            expectedToken !== viewModel.appStatus.currentToken()
        ) {
            return
        }
        // Frame readiness is awaited only for the pending device; a timeout after 800ms yields
        // null and counts as not ready.
        val previewReady = if (connectionKey == viewModel.pendingDeviceId) {
            withTimeoutOrNull(800L) {
                viewModel.isReady(
                    phase = ConnectStatusPhase.WaitingFirstVideoFrame,
                    requiresFrame = true,
                )
            } == true
        } else {
            false
        }
        // A ready preview implies control is ready, so no second wait happens.
        val controlReady = if (previewReady) {
            true
        } else if (viewModel.uiState.value.preferences.mediaChannelEnabled) {
            withTimeoutOrNull(800L) {
                viewModel.isReady(
                    phase = ConnectStatusPhase.WaitingMediaChannel,
                    requiresFrame = false,
                )
            } == true
        } else {
            false
        }
        // Holds a ready result until the deadline: with the deadline at 1500 and uptime at 1200 it
        // waits 300ms; a past deadline or a not-ready result skips the wait.
        val minimumElapsed = deadlineMillis - SystemClock.uptimeMillis()
        if (controlReady && minimumElapsed > 0) {
            delay(minimumElapsed)
        }
        if (
            sessionId != viewModel.connectionSessionId ||
            connectionKey != viewModel.connectionKey ||
            expectedToken !== viewModel.appStatus.currentToken()
        ) {
            return
        }
        viewModel.updateSyncState(PreviewReadinessUpdate(previewReady))
        // The refresh counter is bumped only when the media channel is on, even if readiness came
        // from the preview.
        if (controlReady && viewModel.uiState.value.preferences.mediaChannelEnabled) {
            viewModel.uiState.value = viewModel.uiState.value.copy(
                mediaRefreshCount = viewModel.uiState.value.mediaRefreshCount + 1L,
            )
        }
    }
}

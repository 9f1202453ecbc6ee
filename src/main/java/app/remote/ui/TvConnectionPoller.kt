/*
 * Asks the view model for the TV list again and again and stores the parsed result in
 * displayState. It sets fallbackDetected when a connecting state turns idle or when a request
 * fails while polling is on. The guards at the top decide whether the loop starts at all. After
 * that, only pollingEnabled, checked after each round and again after the pause, ends it.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState

/** Polls the TV list every 1.5 s while polling stays enabled. */
class TvConnectionPoller(
    private val panelRunsOnStart: Boolean,
    private val panelRunsOnResume: Boolean,
    private val viewModel: ControllerViewModel,
    private val pollingEnabled: MutableState<Boolean>,
    private val displayState: MutableState<TvCatalog?>,
    private val loading: MutableState<Boolean>,
    private val fallbackDetected: MutableState<Boolean>
) {
    suspend fun run() {
        // When the panel does not run on start, this turns polling off and clears the display
        // before leaving.
        if (!panelRunsOnStart) { pollingEnabled.value = false; displayState.value = null; return }
        if (!panelRunsOnResume && !pollingEnabled.value) return
        if (loading.value) return
        while (true) {
            try {
                val result = viewModel.sendTvControlCommand("tv-list", null)
                val nextDisplay = parseTvCatalog(result)
                // For example, a previous state of "connecting" and a new state of "idle" sets the
                // flag. Any other pair leaves it as it was.
                val wasConnecting = displayState.value?.state == "connecting"
                val nowIdle = nextDisplay.state == "idle"
                if (wasConnecting && nowIdle) {
                    fallbackDetected.value = true
                }
                displayState.value = nextDisplay
            } catch (e: CancellationException) {
                // Only a timeout is absorbed here. Any other cancellation is rethrown, so the
                // coroutine can still be stopped.
                if (e !is TimeoutCancellationException) throw e
                if (pollingEnabled.value) fallbackDetected.value = true
            } catch (_: Exception) {
                // When polling is off, a failure clears the display instead of raising the flag.
                if (pollingEnabled.value) fallbackDetected.value = true
                else displayState.value = null
            }
            if (!pollingEnabled.value) return
            delay(1_500L)
            // Checking again after the pause means that polling turned off during the 1.5 s wait
            // ends the loop without sending another request.
            if (!pollingEnabled.value) return
        }
    }
}

/*
 * Dispatches one of several suspend jobs chosen by kind, casting label to the type each branch
 * expects and passing delayMillis as its numeric argument. Kind 0 runs LAN discovery behind a
 * generation check. Kind 1 calls a callback after a fixed 2.4 s wait. Kind 2 sends a sync request
 * and cleans up afterwards. Any other kind sends through a ClearSource transport. A label that
 * does not match its kind throws ClassCastException.
 */
package app.remote.ui

import android.util.Log
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal class LanDiscoveryContinuation(
    private val kind: Int,
    private val label: Any?,
    private val delayMillis: Long,
) {
    suspend fun run() {
        val labelValue = label
        val attemptValue = delayMillis
        when (kind) {
            // For this kind, delayMillis is the generation captured at start, which is compared
            // against analyticsSink.generation below.
            0 -> runDiscovery(labelValue as ControllerViewModel, attemptValue)
            1 -> {
                        delay(2_400)
                        (labelValue as (Long) -> Unit).invoke(attemptValue)
            }
            2 -> {
                val engine = labelValue as SyncEngine
                val state = engine.state
                try {
                    engine.sendWithRetry(attemptValue)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A failure is reported only if no newer request has taken over. For example,
                    // with activeRequestId 5 and attemptValue 4, the error is dropped.
                    if (engine.activeRequestId == attemptValue) {
                        engine.fail(SyncFailure.TRANSPORT_FAILURE, SyncEngine.TRANSPORT_FAILURE_DETAIL)
                    }
                } finally {
                    // Only the request that is still active resets the shared state.
                    if (engine.activeRequestId == attemptValue) {
                        engine.pendingRequest = null
                        state.value = state.value.copy(busy = false)
                    }
                }
            }
            // Kinds 3 and 4 were library gesture bodies (pointer timeout, fling); the libraries
            // run their own.
            else -> (labelValue as ClearSource).transport.send(attemptValue)
        }
    }

    private suspend fun runDiscovery(
        viewModel: ControllerViewModel,
        startedAt: Long,
    ) {
        try {
            // Both callbacks and the error path check that the generation still equals startedAt,
            // so results from a superseded discovery run are ignored.
            viewModel.lanDiscovery.discover(
                onFound = { if (startedAt == viewModel.analyticsSink.generation) viewModel.onHelloAck(it) },
                onLog = {
                    if (startedAt == viewModel.analyticsSink.generation) viewModel.onOutdatedDevicesUpdated()
                },
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (startedAt != viewModel.analyticsSink.generation) return
            Log.w("ArcController", "LAN discovery stopped unexpectedly", error)
            // The failure is shown through uiState's errorState, and copy keeps the rest of the
            // state.
            viewModel.uiState.value = viewModel.uiState.value.copy(
                errorState = ErrorFactory.format("局域网发现失败", error),
            )
        }
    }
}

/*
 * Performs one drag on the view model's session once the view model is ready and the captured
 * target and connection are still current. A thrown failure is not rethrown: it is written into
 * the UI state as a diagnostic and error detail.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope

class ConnectionRetryCoroutine2(
    private val viewModel: ControllerViewModel,
    private val targetId: String,
    private val connection: Any?,
    private val fromX: Double,
    private val fromY: Double,
    private val toX: Double,
    private val toY: Double,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (!viewModel.awaitReady()) {
            return
        }
        // Skip the drag if the target or the connection changed meanwhile.
        if (targetId != viewModel.currentTargetId()) {
            return
        }
        // Compares by identity, so a new connection object counts as changed even if it equals the
        // captured one.
        if (connection !== viewModel.session.activeConnection()) {
            return
        }
        val error = runCatching {
            viewModel.session.drag(fromX, fromY, toX, toY)
        }.exceptionOrNull()
        if (error != null) {
            viewModel.uiState.value = viewModel.uiState.value.copy(
                diagnostic = "\u62d6\u62fd\u5931\u8d25",
                errorDetail = ActionItemFactory.fromError("\u62d6\u62fd\u5931\u8d25", error),
            )
        }
    }
}

/*
 * Wraps a TerminalRequest as KernelSessionOps, passing both calls straight through to it.
 */
package app.remote.ui

import app.session.KernelSessionOps
import app.session.TerminalRequest
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.serialization.json.JsonObject

/** Forwards to the wrapped request and clears [ControllerViewModel.cancelled] once connecting ends. */
internal class ControllerFlowCollector(
    private val delegate: TerminalRequest,
    private val viewModel: ControllerViewModel,
) : KernelSessionOps {
    override suspend fun connect() {
        try {
            delegate.connect()
        } finally {
            // This runs in finally, so the flag resets whether connect returns, throws or is
            // cancelled; sendMessage leaves the flag alone.
            viewModel.cancelled = false
        }
    }

    override suspend fun sendMessage(message: JsonObject) = delegate.sendMessage(message)
}

/*
 * Forwards dispatch to a PowerPermitHandler unchanged; close closes it and then resets the view
 * model's cancelled flag to false, even when the delegate's close throws.
 */
package app.remote.ui

import kotlinx.serialization.json.JsonObject
import com.obdavan.remote.controller.ControllerViewModel
import app.power.PowerHandler
import app.session.PowerPermitHandler

internal class ControllerStepRunner(
    private val delegate: PowerPermitHandler,
    private val viewModel: ControllerViewModel,
) : PowerHandler {
    override suspend fun close() {
        try {
            delegate.close()
        } finally {
            viewModel.cancelled = false
        }
    }

    override suspend fun dispatch(message: JsonObject) = delegate.dispatch(message)
}

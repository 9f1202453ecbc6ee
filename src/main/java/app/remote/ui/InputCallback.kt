/*
 * String callback that acts only when the target matches the model's current connection settings.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel

class InputCallback(val arg: RemoteInputTarget?, val model: ControllerViewModel, val kind: Int) : (String) -> Any? {
	override fun invoke(value: String) = when (kind) {
		// Returns false without sending when the target is null or doesn't match; other kinds
		// return Unit.
		0 -> arg != null && arg.matches(model.connectionSettings) && model.sendText(value)
		else -> {
			if (arg != null && arg.matches(model.connectionSettings)) {
				model.sendActionIfAllowed(value)
			}
			Unit
		}
	}
}

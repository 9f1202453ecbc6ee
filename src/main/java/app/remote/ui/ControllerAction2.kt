package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel

/**
 * ControllerAction2 — controller callback selected by [kind]:
 * - 0: `model.setUpdateInProgress(true)`
 * - otherwise: whether `accountMode` is `"signed-in"`
 */
class ControllerAction2(val model: ControllerViewModel, val kind: Int) : () -> Any? {
	override fun invoke(): Any? =
		when (kind) {
			0 -> {
				model.setUpdateInProgress(true)
				// Unit keeps both branches typed as Any?, so kind 0 yields no result.
				Unit
			}
			else -> model.uiState.value.accountMode == "signed-in"
		}
}

/*
 * Turns UI callbacks into controller calls, with kind picking one of six branches fixed at
 * construction. The shared state holds a pointer Offset for kinds 0 and 1, a dialog or sheet
 * visibility flag for kinds 2 to 4, and entered text for any other kind; a state or value of the
 * wrong type fails its cast.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.obdavan.remote.controller.ControllerViewModel

class ControllerActionHandler(
	private val controller: ControllerViewModel,
	private val state: MutableState<Any?>,
	private val kind: Int
) : (Any?) -> Any? {
	override fun invoke(value: Any?): Any? {
		when (kind) {
			0 -> {
				val button = value as String
				val x = (state.value as Offset).x.toDouble()
				val y = (state.value as Offset).y.toDouble()
				return controller.sendButtonClick(button, x, y, false)
			}
			1 -> {
				val amount = value as Int
				val x = (state.value as Offset).x.toDouble()
				val y = (state.value as Offset).y.toDouble()
				controller.sendScroll(x, y, amount)
				return Unit
			}
			2 -> {
				val confirmed = value as Boolean
				// Only react while the dialog is still showing.
				if (state.value as Boolean) {
					// Hiding first means a repeated callback finds the flag false and does
					// nothing.
					state.value = false
					if (confirmed) {
						controller.confirmDialogAction()
					} else {
						val pending = controller.dialogState().pendingRequest
						if (pending != null) {
							pending.declined = true
						}
					}
				}
				return Unit
			}
			3 -> {
				val enabled = value as Boolean
				state.value = false
				controller.updatePreference(enabled)
				// Only enabling is persisted; disabling updates the preference without persisting
				// it.
				if (enabled) {
					controller.persistPreference(true)
				}
				return Unit
			}
			4 -> {
				val view = value as ControllerViewMode
				state.value = false
				controller.selectView(view)
				return Unit
			}
			else -> {
				val text = value as String
				state.value = text
				controller.textInput().commit()
				return Unit
			}
		}
	}
}

/*
 * Sends a pointer position to the remote session from a suspending callback. Kind 0 sends a
 * pointer-move command carrying a PointerMoveAction. Any other kind first asks the controller for
 * confirmation, throws IllegalStateException if refused, then sends a left-button press at the
 * point.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import remote.session.PointerMoveAction
import remote.session.RemoteSession

class PointerMoveCoroutine(
	private val controller: ControllerViewModel,
	private val kind: Int
) : suspend (Double, Double) -> Unit {
	override suspend fun invoke(x: Double, y: Double) {
		when (kind) {
			0 -> {
				val session = controller.session
				session.sendCommand(
					"pointer-move",
					RemoteSession.pointerPayload(x, y),
					false,
					false,
					PointerMoveAction(session, x, y, null)
				)
			}
			else -> {
				val confirmed = controller.confirmImePointerBoundary()
				if (!confirmed) {
					throw IllegalStateException("ime-pointer-boundary-unconfirmed")
				}
				controller.session.sendPointerButton("left", "down", x, y, true)
			}
		}
	}
}

package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel

suspend fun handleImePointer(
    viewModel: ControllerViewModel,
    targetId: String,
    action: String,
    pointerX: Double,
    pointerY: Double,
) {
    // Only "down" waits for confirmImePointerBoundary. A false result throws IllegalStateException and
    // sends no button event; other actions skip the check.
    if (action == "down") {
        val boundaryReady = viewModel.confirmImePointerBoundary()
        check(boundaryReady) { "ime-pointer-boundary-unconfirmed" }
    }
    viewModel.session.sendPointerButton(targetId, action, pointerX, pointerY, false)
}

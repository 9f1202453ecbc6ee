package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel

suspend fun handleImePointer(
    viewModel: ControllerViewModel,
    targetId: String,
    action: String,
    pointerX: Double,
    pointerY: Double,
) {
    // Only "down" waits for refreshStateDefault. A false result throws IllegalStateException and
    // sends no button event; other actions skip the check.
    if (action == "down") {
        val boundaryReady = viewModel.refreshStateDefault()
        check(boundaryReady) { "ime-pointer-boundary-unconfirmed" }
    }
    viewModel.appStatus.sendPointerButton(
        targetId = targetId,
        action = action,
        pointerX = pointerX,
        pointerY = pointerY,
        suppressInFlightError = false
    )
}

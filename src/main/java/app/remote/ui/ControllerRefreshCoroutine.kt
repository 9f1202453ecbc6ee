/*
 * Holds three suspend methods that each forward to a single call, and readFile passes back
 * whatever readFileIfExists returns.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import app.cache.FileScope
import app.cache.PushRegistrationWorker

class ControllerRefreshCoroutine() {
suspend fun refreshController(viewModel: ControllerViewModel) {
        viewModel.refreshSignedInState()
    }

suspend fun refreshPushRegistration(worker: PushRegistrationWorker) {
        worker.register()
    }

suspend fun readFile(scope: FileScope): Any? {
        return scope.readFileIfExists()
    }
}

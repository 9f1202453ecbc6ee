package app.session

import kotlinx.coroutines.launch

/**
 * Forwards [mutate] to the controller's current session on the controller's scope. Does
 * nothing while there is no current session.
 */
internal class ChangeForwarder(private val controller: RemoteSessionController) {
    operator fun invoke(mutate: () -> Unit) {
        // The session is captured here, so a later session switch does not retarget this request.
        val token = controller.currentSession ?: return
        controller.scope.launch { controller.request(token, mutate) }
    }
}

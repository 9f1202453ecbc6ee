/*
 * Collects media source updates through a PermitUpdateAction for this permit and mode;
 * collectLatest cancels work on an older update once a newer one arrives.
 */
package app.remote.ui

import app.session.Permit
import app.session.SessionController
import kotlinx.coroutines.flow.collectLatest

class RemoteSessionStarter(
    val uiState: SessionController,
    val session: Permit,
    val mode: Int
) {
    suspend fun start() {
        val updates = uiState.requireMediaSource().updates
        updates.collectLatest(PermitUpdateAction(session, null, mode))
    }
}

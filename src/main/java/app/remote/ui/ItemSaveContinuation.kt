/*
 * Closes the session named by the request's id; exceptions come back as a failed Result rather
 * than propagating.
 */
package app.remote.ui

import app.account.AccountHostAuthorizationRequest
import app.session.SessionController

class ItemSaveContinuation(private val repository: SessionController, private val item: AccountHostAuthorizationRequest) {

    suspend fun run(): Result<Unit> {
        return runCatching {
            repository.closeSession(item.requestId)                   }
    }
}

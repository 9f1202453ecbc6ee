package app.controller2

import app.account.PublicTurnCredential
import app.evlabex.AuthenticatedPublicSignalClient
import app.evlabex.EvlaBexController
import app.evlabex.Negotiation
import app.evlabex.RemoteMediaFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Coroutine bodies of the two connect handshakes, chosen by [kind]; each runs in the scope that its caller
 * opens (`async`, `coroutineScope`). Their callers name no kind numbers, so the two here are this class's own.
 */
internal class ControllerTask private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
) : suspend (CoroutineScope) -> Any? {

    /**
     * The public route's media wait (MediaCoroutine): fetches the TURN credential of [sessionId] from the relay
     * and stamps its arrival; a session closed meanwhile fails with CancellationException.
     */
    constructor(
        controller: EvlaBexController,
        negotiation: Negotiation,
        authenticated: AuthenticatedPublicSignalClient,
        sessionId: String,
    ) : this(MEDIA_WAIT, controller, negotiation, authenticated, sessionId)

    /**
     * The kernel route's key and TURN wait (StartSessionContinuation): [turnFetch] runs beside [keyWait], and the
     * credential that it returns is the result once both are done; a failure of either fails the wait.
     */
    constructor(keyWait: suspend () -> Any?, turnFetch: suspend () -> Any?) : this(KEY_AND_TURN, keyWait, turnFetch, null, null)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        MEDIA_WAIT -> {
            val controller = first as EvlaBexController
            val sessionId = fourth as String
            val credential: PublicTurnCredential = (third as AuthenticatedPublicSignalClient).client.requestTurnCredentials(sessionId)
            controller.requireOpen(sessionId, second as Negotiation)
            RemoteMediaFrame(credential, controller.elapsedMillis())
        }
        else -> {
            val credential = scope.async { (second as suspend () -> Any?)() }
            (first as suspend () -> Any?)()
            credential.await()
        }
    }

    private companion object {
        const val MEDIA_WAIT = 0
        const val KEY_AND_TURN = 1
    }
}

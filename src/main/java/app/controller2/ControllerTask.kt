package app.controller2

import app.account.PublicTurnCredential
import app.evlabex.AuthenticatedPublicSignalClient
import app.evlabex.EvlaBexController
import app.evlabex.Negotiation
import app.evlabex.RemoteMediaFrame
import app.session.ConnectionSession
import app.session.DelayContinuation
import app.session.KernelSupport
import app.session.Permit
import app.session.SessionController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Coroutine bodies of the connect handshakes, chosen by [kind]; each runs in the scope that its caller opens
 * (`launch`, `async`, `coroutineScope`) and gives [T]. Kind 17 is the kernel session's relay loop; the other two
 * callers name no kind, so their numbers are this class's own.
 */
internal class ControllerTask<T> private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
) : suspend (CoroutineScope) -> T {

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): T = when (kind) {
        MEDIA_WAIT -> {
            val controller = first as EvlaBexController
            val sessionId = fourth as String
            val credential = (third as AuthenticatedPublicSignalClient).client.requestTurnCredentials(sessionId)
            controller.requireOpen(sessionId, second as Negotiation)
            RemoteMediaFrame(credential, controller.elapsedMillis())
        }
        KEY_AND_TURN -> {
            val credential = scope.async { (second as suspend () -> Any?)() }
            (first as suspend () -> Any?)()
            credential.await()
        }
        else -> relayLoop(first as SessionController, second as ConnectionSession, third as Permit, fourth as PublicTurnCredential)
    } as T

    /**
     * Keeps the session's TURN credential fresh while [session] is the connect in progress and [permit] the
     * session's permit (KernelSupport.runRelayLoop): each refresh takes the newest credential that the broker
     * handed to the session ([ConnectionSession.pendingState]; where it comes from is a guess, no caller sets it
     * yet) and gives its username and password to the port allocator of the media source; the loop's events
     * ("refreshed", "failed", "stopped") go to the session's progress under "relay".
     */
    private suspend fun relayLoop(controller: SessionController, session: ConnectionSession, permit: Permit, credential: PublicTurnCredential) {
        KernelSupport.runRelayLoop(
            credential,
            { System.currentTimeMillis() },
            { controller.activeSession === session && controller.currentPermit() === permit },
            { checkNotNull(session.pendingState) { "relay-credential-missing" } },
            { next ->
                val media = controller.media
                media != null && media.isCurrent(permit) && media.portAllocator?.refreshRelayCredential(next.username, next.credential) == true
            },
            DelayContinuation(),
            { event -> session.progress("relay", event) },
        )
    }

    companion object {
        private const val MEDIA_WAIT = 0
        private const val KEY_AND_TURN = 1
        private const val RELAY_LOOP = 17

        /**
         * The public route's media wait (MediaCoroutine): fetches the TURN credential of [sessionId] from the relay
         * and stamps its arrival; a session closed meanwhile fails with CancellationException.
         */
        operator fun invoke(
            controller: EvlaBexController,
            negotiation: Negotiation,
            authenticated: AuthenticatedPublicSignalClient,
            sessionId: String,
        ): ControllerTask<RemoteMediaFrame> = ControllerTask(MEDIA_WAIT, controller, negotiation, authenticated, sessionId)

        /**
         * The kernel route's key and TURN wait (StartSessionContinuation): [turnFetch] runs beside [keyWait], and the
         * credential that it returns is the result once both are done; a failure of either fails the wait.
         */
        operator fun invoke(keyWait: suspend () -> Any?, turnFetch: suspend () -> Any?): ControllerTask<Any?> =
            ControllerTask(KEY_AND_TURN, keyWait, turnFetch, null, null)

        /** The kernel session's relay loop (kind 17, the session's channel job), started once session-init is sent. */
        operator fun invoke(
            controller: SessionController,
            session: ConnectionSession,
            permit: Permit,
            credential: PublicTurnCredential,
            kind: Int,
        ): ControllerTask<Unit> {
            require(kind == RELAY_LOOP) { "unknown task kind $kind" }
            return ControllerTask(RELAY_LOOP, controller, session, permit, credential)
        }
    }
}

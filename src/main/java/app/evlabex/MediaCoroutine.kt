/*
 * Runs the key exchange for one session alongside the media wait. run starts the media task, sends
 * the envelope, waits for the host's response for this session and attempt, accepts the key,
 * stamps the time and emits KEY_ACCEPTED, then returns the media result with that time. Both the
 * controller and negotiation are consulted before acceptance and before emitting.
 */
package app.evlabex

import app.account.PublicSignalEnvelope
import app.account.PublicSignalSession
import app.controller2.ControllerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import remote.session.ConnectionStage

/**
 * 先启动远端媒体的等待，再发送密钥信封并轮询主机的应答；返回媒体结果与密钥被接受的时刻。
 */
internal class MediaCoroutine(
    private val authenticated: AuthenticatedPublicSignalClient,
    private val envelope: PublicSignalEnvelope,
    private val controller: EvlaBexController,
    private val sessionId: String,
    private val connectionAttemptId: String,
    private val negotiation: Negotiation,
    private val session: PublicSignalSession,
    private val expectedGeneration: Int,
    internal val action: (ConnectionStage, Long) -> Unit
) {
    internal suspend fun CoroutineScope.run(): Pair<RemoteMediaFrame?, Long> {
        // Started with async before the envelope is sent, so the media task runs concurrently with
        // the send and the response wait.
        val mediaDeferred = async(block = ControllerTask(controller, negotiation, authenticated, sessionId))
        authenticated.client.sendSignal(envelope)
        val response = controller.awaitSignal(
            signalClient = authenticated.client,
            sessionId = sessionId,
            attemptId = connectionAttemptId
        )
        // Throws CancellationException if the scope was cancelled while waiting, so a stale
        // response is never accepted.
        coroutineContext.ensureActive()
        controller.requireOpen(sessionId, negotiation)
        session.acceptKeyExchange(response)
        // Taken after acceptance, so the emitted and returned time marks when the key was
        // accepted.
        val acceptedAt = controller.elapsedMillis()
        controller.emitIfCurrent(
            expectedGeneration,
            action,
            ConnectionStage.KEY_ACCEPTED,
            acceptedAt,
            sessionId,
            negotiation
        )
        // Suspends until the media task finishes; a failure in it is rethrown here.
        return mediaDeferred.await() to acceptedAt
    }
}

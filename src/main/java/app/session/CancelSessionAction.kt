/*
 * Shuts down the controller's active session in a fixed order. It sends the close code, clears the
 * session reference and background jobs, finishes the trace, tears the transport down on the I/O
 * dispatcher, fails the state and event flows, and then optionally sends a signed Cancel. The
 * session is captured in a local first, so every later step still reaches it after the
 * controller's field is nulled.
 */
package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private class CancelSessionAction(
    private val controller: SessionController,
    private val useRevokeReason: Boolean,
    private val requestedReason: String
) {

    suspend fun run(scope: CoroutineScope) {
        // Captured once and may be null, in which case only job cancellation and transport
        // teardown happen.
        val session = controller.activeSession
        // A reason recorded on the session replaces the requested one, except for a revoke
        val reason = (if (useRevokeReason && requestedReason != "revoked") session?.pendingRequest?.get() else null)
            ?: requestedReason
        if (session != null) {
            // Any reason outside the three listed, including a different one taken from the
            // pending request, maps to NETWORK_CHANGED.
            val code = when (reason) {
                "media-failed" -> FailureCode.MEDIA_FAILED
                "revoked" -> FailureCode.BROKER_REVOKED
                "user" -> FailureCode.USER_CANCEL
                else -> FailureCode.NETWORK_CHANGED
            }
            SessionValidator.sendCloseSafely(controller.statusSink, code)
        }
        // Each job is cancelled and its field nulled, so a later teardown finds nothing left to
        // cancel.
        controller.activeSession = null
        controller.heartbeatJob?.cancel()
        controller.heartbeatJob = null
        controller.watchdogJob?.cancel()
        controller.watchdogJob = null
        controller.workerJob?.cancel()
        controller.workerJob = null
        if (session != null) {
            val connection = session.connection
            if (connection != null) {
                try {
                    val mediaSource = controller.requireMediaSource()
                    // This is an identity comparison: the quality log is detached only if it is
                    // this connection's own event log, and another connection's log stays in
                    // place.
                    if (mediaSource.qualityLog === connection.eventLog) {
                        mediaSource.qualityLog = null
                    }
                    val snapshot = controller.requireMediaSource().sessionStateFlow.value
                    val phase = SessionController.classifyPhase(snapshot, session.host.generation)
                    if (phase != null) {
                        connection.attempts.accumulateAndGet(
                            phase.ordinal,
                            MaxOperator()
                        )
                    }
                    // A snapshot from another generation belongs to a different host attempt, so
                    // no first-frame time is reported; within the same generation the decoded time
                    // wins over the render-callback time.
                    val firstFrameMs = if (snapshot.generation == session.host.generation) {
                        snapshot.firstDecodedMs ?: snapshot.firstRenderCallbackMs
                    } else {
                        null
                    }
                    controller.turnProvider?.finishTrace(
                        connection, ReasonClassifier.classifyStopReason(reason),
                        controller.monotonicClock(), firstFrameMs
                    )
                } catch (t: Throwable) {
                    // Trace bookkeeping failures do not stop teardown; only what
                    // rethrowOnCancellation rethrows escapes.
                    t.rethrowOnCancellation()
                }
            }
        }
        val mediaSource = controller.requireMediaSource()
        withContext(mediaSource.ioDispatcher) {
            TransportTeardown.teardown(mediaSource)
        }
        if (session != null) {
            session.stateFlow?.completeExceptionally(IllegalStateException("kernel-session-closed"))
            session.eventFlow?.completeExceptionally(IllegalStateException("kernel-session-closed"))
            if (useRevokeReason) {
                try {
                    controller.signalLock.withLock {
                        // With no channel this returns from run itself and skips the Cancel; the
                        // lock is released on return.
                        val channel = controller.channel ?: return
                        val payload = buildJsonObject {
                            put("reason", reason)
                            // The code field is sent only with media-failed on a connected
                            // channel, and it falls back to "other" when no result is pending.
                            if (reason == "media-failed" && channel.connected) {
                                put("code", session.pendingResult.get() ?: "other")
                            }
                        }
                        val signal = session.host.attach(payload, "Cancel")
                        channel.send(KernelSupport.addSignature(signal, controller.identity))
                    }
                } catch (t: Throwable) {
                    t.rethrowOnCancellation()
                }
            }
        }
    }
}

/**
 * Tears the session down with [reason] (CancelSessionAction): the close code goes out, the session's jobs and
 * transport end, and with [useRevokeReason] a signed Cancel goes to the broker.
 */
internal suspend fun SessionController.teardownOnDispatcher(reason: String, useRevokeReason: Boolean) {
    CancelSessionAction(this, useRevokeReason, reason).run(scope)
}

package app.network

// Recovery step of LanChannelRequestCoroutine, kept apart from its request path (the switch abort is in LanSwitchAbort.kt).

import app.retry.AttemptCounter
import app.session.SessionValidator
import app.session.RemoteFailureKind
import app.session.RemoteStageException
import java.io.IOException
import java.util.concurrent.CancellationException

    /**
     * Runs action until it succeeds, retrying only transient failures, and returns false once the
     * deadline passes or attempts run out. Each try waits for isReady to hold continuously for 300
     * ms, polled every 100 ms; any not-ready poll restarts that window.
     */
    internal suspend fun LanChannelRequestCoroutine.awaitRecovery(
        retryPolicy: RecoveryController,
        ticket: RecoveryTicket,
        attempts: AttemptCounter,
        ensureActive: () -> Unit,
        isReady: () -> Boolean,
        action: suspend (() -> Unit) -> Unit,
    ): Boolean {
        while (true) {
            if (retryPolicy.clock() >= ticket.deadlineMs) {
                return false
            }
            if (attempts.count >= retryPolicy.maxAttempts) {
                return false
            }
            // Wait until the connection has reported ready for at least 300 ms.
            var readySince: Long? = null
            while (retryPolicy.clock() < ticket.deadlineMs) {
                ensureActive()
                if (isReady()) {
                    val since = readySince ?: retryPolicy.clock().also { readySince = it }
                    if (retryPolicy.clock() - since >= 300L) {
                        break
                    }
                } else {
                    readySince = null
                }
                retryPolicy.sleep(100L)
            }
            ensureActive()
            // The readiness loop also exits on the deadline, so this check stops an action from
            // starting with no time left.
            if (retryPolicy.clock() >= ticket.deadlineMs) {
                return false
            }
            // The attempt is counted before action runs, so a failure that is not retried still
            // uses up an attempt.
            val attempt = attempts.count + 1
            attempts.count = attempt
            try {
                action(ensureActive)
                ensureActive()
                return true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ensureActive()
                // The last allowed attempt never retries; its error propagates.
                if (attempt < retryPolicy.maxAttempts) {
                    if (e is IOException && !SessionValidator.isTlsFailure(e) ||
                        e is RemoteStageException && e.kind == RemoteFailureKind.TIMEOUT ||
                        setOf(
                            "kernel-channel-closed",
                            "kernel-channel-failed",
                            "kernel-channel-not-ready",
                            "kernel-channel-lost",
                            "kernel-send-failed",
                            "kernel-offline",
                            "kernel-network-changed",
                            "kernel-token-expired",
                            "kernel-session-closed",
                        ).contains(e.message)
                    ) {
                        // Linear backoff capped by the time left: after attempt 2 with 1500 ms
                        // remaining, it sleeps min(2000, 1500) = 1500 ms.
                        val remaining = (ticket.deadlineMs - retryPolicy.clock()).coerceAtLeast(0L)
                        retryPolicy.sleep(minOf(attempt * 1000L, remaining))
                        continue
                    }
                }
                throw e
            }
        }
    }

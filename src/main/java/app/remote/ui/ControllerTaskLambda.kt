/*
 * Runs one of several coroutine tasks chosen by kind: a reconnect backoff loop, a
 * generation-guarded session step, a grant renewal loop, or adding a signalled remote ICE
 * candidate to a peer connection. Each task first requires the constructor fields it uses and
 * returns quietly when they are null. The session tasks compare the captured generation with the
 * session's current one, so work begun for an earlier generation stops or is rejected.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.network.NetworkClock
import guard.GenerationGuard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import lan.ControllerLanSession
import java.time.Duration
import java.time.Instant
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import remote.session.RemoteSession
import session.SessionCallback
import signaling.CandidatesEnd
import signaling.RemoteCandidate
import signaling.SignalEvent
import transport.ContinuationObserver
import app.session.SessionValidator

internal class ControllerTaskLambda(
    private val kind: Int,
    private val viewModel: ControllerViewModel? = null,
    private val session: RemoteSession? = null,
    private val lan: ControllerLanSession? = null,
    private val target: String? = null,
    private val connection: PeerConnection? = null,
    private val generation: Int = 0,
) {
    /**
     * Kind 3 requires input to be a SignalEvent.
     */
    suspend fun run(input: Any?): Any? =
        when (kind) {
            0 -> runBackoff()
            1 -> runCheck()
            2 -> runExpiry()
            // The other kinds were the library's flow combine collectors; combine runs its own.
            else -> runCandidate(input as SignalEvent)
        }

    // Retries the connection with growing delays until it succeeds or is no longer wanted.
    private suspend fun runBackoff() {
        val vm = viewModel ?: return
        var attempt = 0
        // Runs at most eight attempts (0 through 7). Attempts 6 and 7 both read the delay at index
        // 6. A null delay entry ends the loop.
        while (attempt in 0..7) {
            val delaySeconds = SessionValidator.RECONNECT_DELAYS_MS[minOf(attempt, 6)] ?: return
            attempt++
            delay(delaySeconds)
            // After each wait, gives up if capture stopped, reconnect was disabled or disallowed,
            // or the view model moved to a session other than target.
            if (!vm.captureActive ||
                !vm.uiState.value.reconnectEnabled ||
                !vm.uiState.value.reconnectAllowed ||
                vm.currentSessionId() != target
            ) return
            // An existing connection or a network known to be unavailable also ends retrying. A
            // null network state does not.
            if (vm.activeSession.connection != null) return
            val network = vm.networkState.value
            if (network != null && !network.available) return
            // Any throwable from the timed attempt counts as a failure and leads to the next wait.
            if (runCatching { vm.runWithTimeout() }.isSuccess) return
        }
    }

    private suspend fun runCheck(): Any? {
        // Without a session returns Unit. Otherwise GenerationGuard gets the captured and current
        // generations, and whether the session's LAN session is still this one by identity.
        val activeSession = session ?: return Unit
        return GenerationGuard.run(
            generation,
            activeSession.generation.get(),
            activeSession.currentLanSession() === lan,
            SessionCallback(3, activeSession),
            SessionStep(activeSession, lan, target, null, 9),
        )
    }

    // Renews the grant two minutes before it expires; on failure retries until five seconds before expiry.
    private suspend fun runExpiry() {
        val activeSession = session ?: return
        while (generation == activeSession.generation.get()) {
            val grant = activeSession.activeGrant ?: return
            val expiryAt = Instant.parse(grant.grantExpiresAt)
            // Wakes 120 seconds before expiry, clamped to at least 1 ms. For example, with 90
            // seconds left the wait is 1 ms, so renewal is tried at once.
            val delayMillis = Duration.between(NetworkClock.now2(), expiryAt.minusSeconds(120)).toMillis()
                .coerceAtLeast(1L)
            delay(delayMillis)
            // If the generation changed, the loop condition then ends the task. If only the grant
            // was replaced, the loop restarts with the new grant.
            if (generation != activeSession.generation.get() || activeSession.activeGrant !== grant) continue
            try {
                activeSession.sendCommand(
                    GrantRenewalStep(
                        activeSession,
                        grant,
                        null,
                        14,
                    )
                )
            } catch (error: Throwable) {
                if (generation != activeSession.generation.get() || activeSession.activeGrant !== grant) continue
                val remainingMillis = Duration.between(NetworkClock.now2(), expiryAt).toMillis()
                // At or under five seconds left, ends the session and stops. Otherwise it waits up
                // to 10 s but never past the five-second mark: 8 s left gives a 3 s wait, then it
                // loops and recomputes.
                if (remainingMillis <= 5000L) {
                    activeSession.endSession(
                        "PUBLIC GRANT EXPIRED",
                        error.message ?: "公网授权续租失败"
                    )
                    return
                }
                delay(minOf(10000L, remainingMillis - 5000L))
            }
        }
    }

    private suspend fun runCandidate(event: SignalEvent) {
        val activeConnection = connection ?: return
        val activeSession = session ?: return
        // A stale generation or a replaced peer connection throws CancellationException instead of
        // applying the candidate.
        if (generation != activeSession.generation.get() || activeSession.peerConnection !== activeConnection) {
            throw CancellationException("public-half-trickle-stale-peer")
        }
        when (event) {
            is RemoteCandidate -> {
                val rawCandidate = event.candidate
                // Candidates that SessionValidator rejects are dropped without error.
                if (SessionValidator.isUsableCandidate(rawCandidate)) {
                    val iceCandidate = IceCandidate(
                        event.sdpMid,
                        event.sdpMLineIndex,
                        rawCandidate,
                    )
                    // Suspends until the observer given the continuation resumes it.
                    suspendCancellableCoroutine { continuation ->
                        activeConnection.addIceCandidate(
                            iceCandidate,
                            ContinuationObserver(continuation, 1)
                        )
                    }
                }
            }

            // The end-of-candidates marker needs no action here.
            CandidatesEnd -> Unit
        }
    }
}

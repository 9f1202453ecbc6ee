/*
 * Runs one session's coroutine work: reading the broker signalling channel and polling media state
 * through the owning controller. Every step first checks that the session is still the
 * controller's current one, so a replaced session never changes shared state. The poll uses the
 * owner's quality counters as a schedule: the last probe time, the in-flight flag and the refresh
 * flag decide when the next "media-state" request is sent. Repeated failures while the protocol is
 * still UNKNOWN switch it to LEGACY, and that stops the poll.
 */
package app.session

import android.os.SystemClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay

/**
 * Coroutine work run for one session: the signalling run and the media-state poll. After
 * each suspension the session is checked again before any state is changed.
 */
internal class MediaStateLoop(
    private val owner: RemoteSessionController,
    private val session: Permit,
) {
    /**
     * Reads the session's broker signalling channel until it closes or [keepGoing] says stop: [onOpen] first,
     * then each message to [onMessage] while [permit] is the session in progress; [onClosed] gets the reason
     * when the channel ends.
     */
    private suspend fun runSignalling(
        permit: Permit,
        onMessage: (kotlinx.serialization.json.JsonObject) -> Unit,
        keepGoing: () -> Boolean,
        onOpen: () -> Unit,
        onClosed: (String?) -> Unit,
    ) {
        // A missing channel is reported as closed with a reason, and onOpen is never called.
        val channel = owner.signalChannel ?: return onClosed("kernel-signalling-unavailable")
        onOpen()
        for (message in channel.incoming) {
            // Leaving here because the session was replaced skips onClosed, so a stale session
            // never reports a close.
            if (!owner.isCurrent(permit) || !keepGoing()) return
            onMessage(message)
        }
        if (owner.isCurrent(permit)) onClosed(null)
    }

    suspend fun startupLoop() {
        runSignalling(
            session,
            { owner.onSignallingMessage(it) },
            { true },
            { },
            { owner.onSignallingClosed(it) },
        )
    }

    suspend fun stateLoop() {
        while (owner.isCurrent(session)) {
            val context = owner.qualityCounters
            val now = SystemClock.elapsedRealtime()
            val initialMode = owner.connecting
            val announced = context.protocol
            // null stops polling; otherwise the time left until the next probe is due.
            val remaining: Long? = if (announced != MediaKind.LEGACY && !context.probeInFlight) {
                val generation = context.lastProbeAtMs
                if (generation != null) {
                    // The wait is 500 ms while the protocol is UNKNOWN or a refresh was requested,
                    // 1 s while connecting, and 5 s otherwise. For example, UNKNOWN with the last
                    // probe at 10_000 and now 10_200 gives 300 ms left.
                    val minimum = if (context.protocol == MediaKind.UNKNOWN || context.refreshRequested) 500L else if (
                        initialMode
                    ) 1_000L else 5_000L
                    maxOf(0L, maxOf(minimum, 500L) + generation - now)
                } else {
                    0L
                }
            } else if (announced == MediaKind.LEGACY) {
                null
            } else {
                // While a probe is in flight, this value means wait in 250 ms steps until it
                // finishes.
                Long.MAX_VALUE
            }
            if (remaining == null) break
            if (remaining > 0) {
                // Capped at 250 ms, so a replaced session or a changed schedule is noticed
                // quickly.
                delay(remaining.coerceAtMost(250L))
                continue
            }
            if (!owner.sessionState.value.connected) {
                delay(250L)
                continue
            }
            val probe = owner.qualityCounters
            val startedAt = SystemClock.elapsedRealtime()
            val mode = probe.protocol
            check(mode != MediaKind.LEGACY && !probe.probeInFlight)
            // Kept from the first UNKNOWN probe only; the 3-second downgrade window below is
            // measured from it.
            if (mode == MediaKind.UNKNOWN && probe.firstProbeAtMs == null) {
                probe.firstProbeAtMs = startedAt
            }
            // Setting this before the request suspends keeps the next pass from starting a second
            // probe.
            probe.probeInFlight = true
            probe.lastProbeAtMs = startedAt
            probe.refreshRequested = false
            try {
                val response = owner.request(session, "media-state")
                // The session was replaced while the request was suspended, so the response is
                // dropped.
                if (!owner.isCurrent(session)) break
                owner.qualityCounters.applyState(NumberUtils.parseSnapshot(response["state"]))
            } catch (error: TimeoutCancellationException) {
                if (owner.isCurrent(session)) {
                    val counters = owner.qualityCounters
                    counters.probeInFlight = false
                    if (counters.protocol == MediaKind.UNKNOWN) {
                        counters.protocol = MediaKind.LEGACY
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: KernelCommandException) {
                if (owner.isCurrent(session)) {
                    owner.qualityCounters.applyState(null)
                }
            } catch (error: Throwable) {
                if (owner.isCurrent(session)) {
                    val counters = owner.qualityCounters
                    val failedAt = SystemClock.elapsedRealtime()
                    counters.probeInFlight = false
                    if (counters.protocol == MediaKind.UNKNOWN) {
                        val createdAt = counters.firstProbeAtMs
                        // The second failure, or a first failure 3 s after the first probe (first
                        // probe at 1_000, failure at 4_500), makes the protocol LEGACY.
                        if (++counters.failureCount > 1 || createdAt != null && failedAt - createdAt >= 3_000L) {
                            counters.protocol = MediaKind.LEGACY
                        }
                    }
                    delay(250L)
                }
            }
            if (owner.isCurrent(session)) {
                owner.applyGeneration(session)
            }
        }
        // Also runs after the LEGACY break, so the final state is applied once polling stops.
        if (owner.isCurrent(session)) {
            owner.applyGeneration(session)
        }
    }
}

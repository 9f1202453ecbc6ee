package app.session

import android.os.SystemClock
import kotlinx.coroutines.delay

class TransitionWatchdog(
    private val session: RemoteSessionController,
    private val permit: Permit,
    private val generation: Long,
) {
    // Waits until the transport deadline, then fails the session if it is still current and overdue.
    suspend fun run() {
        // Throws if no deadline is recorded for this permit. A negative difference is raised to
        // zero, so the wait ends at once.
        delay(
            checkNotNull(
                session.outageTracker.deadlineFor(permit)?.minus(generation)?.coerceAtLeast(0L),
            ),
        )
        if (session.isCurrent(permit)) {
            val now = SystemClock.elapsedRealtime()
            // The deadline is read again because it may have moved or been cleared during the
            // wait.
            val deadline = session.outageTracker.deadlineFor(permit)
            if (deadline != null && now >= deadline) {
                session.failSession("kernel-transport-timeout")
            }
        }
    }
}

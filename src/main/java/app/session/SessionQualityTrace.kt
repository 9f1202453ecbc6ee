package app.session

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * One relayed session's quality trace (TraceRecorder.createTrace): its identity and tunables revision, the event log
 * that collects its metrics, the end reason the session recorded itself, the furthest phase it reached
 * ([attempts], a [SessionPhase] ordinal) and whether its report went out ([closed]).
 */
class SessionQualityTrace(
    val generation: Long,
    val hostId: String,
    val sessionId: String,
    val tunablesRevision: Int,
    val planTier: String?,
    val appVersion: String,
    val startedAtMs: Long,
    val debug: Boolean,
) {
    val eventLog = SessionQualityTracker(startedAtMs)
    val closed = AtomicBoolean(false)
    val endReason = AtomicReference<SessionEndReason?>(null)
    val attempts = AtomicInteger(0)
}

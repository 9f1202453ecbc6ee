package app.session

import java.util.concurrent.ConcurrentHashMap

/**
 * Transport outages of the session in progress: when a permit's transport drops, the time
 * (SystemClock.elapsedRealtime, ms) by which it must be connected again; [TransitionWatchdog] fails the
 * session once that deadline passes.
 */
class OutageTracker {
    private val deadlines = ConcurrentHashMap<Permit, Long>()

    /** The deadline of [permit]'s open outage, or null when its transport is connected. */
    fun deadlineFor(permit: Permit): Long? = deadlines[permit]

    /** Opens an outage for [permit] unless one is already open; returns its deadline. */
    fun begin(permit: Permit, deadlineMs: Long): Long = deadlines.putIfAbsent(permit, deadlineMs) ?: deadlineMs

    /** Closes [permit]'s outage: its transport is connected again. */
    fun clear(permit: Permit) {
        deadlines.remove(permit)
    }

    companion object {
        /** How long a dropped transport may stay down before the session fails (a guess: no caller gives it). */
        const val OUTAGE_GRACE_MS = 10_000L
    }
}

package app.compare

import app.session.StageTracker

/**
 * The state lock of a RemoteSession. Callers synchronize on it and keep, under it, the last
 * published connection generation and the stage tracker that times the connect stages.
 */
class TimedSession(val name: String) {
    // The last generation published; a publication must be strictly greater.
    @JvmField var fallbackTime: Long = -1L
    // The generation whose posted events are still applied (see runIfCurrent).
    @JvmField var stamp: Long = -1L
    @JvmField val owner: StageTracker = StageTracker()
    // The stage timeout scheduled for the current attempt, cleared when the session ends.
    @JvmField var pendingTimeout: Runnable? = null
    @JvmField val watchdog = Watchdog()

    class Watchdog {
        @JvmField var pendingTask: Runnable? = null
    }

    inline fun <T> runLocked(block: () -> T): T = synchronized(this) { block() }

    /** Runs [action] under the lock only while [generation] is still the published one; else null. */
    fun <T> runIfCurrent(generation: Long, action: () -> T): T? =
        synchronized(this) { if (generation == stamp) action() else null }

    override fun toString(): String = name
}

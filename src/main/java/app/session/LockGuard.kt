package app.session

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Runs suspend blocks under a mutex, either waiting for it or only while it is free. */
internal class LockGuard(
    mode: Int,
) {
    internal val mutex = when (mode) {
        1 -> Mutex()
        else -> Mutex()
    }

    /**
     * The mutex is not reentrant; calling withLock again from action suspends forever.
     */
    suspend fun <T> withLock(action: suspend () -> T): T {
        return mutex.withLock { action() }
    }

    /**
     * Returns null at once if the lock is held, which looks the same as an action returning null.
     */
    suspend fun <T> runIfUnlocked(action: suspend () -> T): T? {
        val mutex = this.mutex
        if (!mutex.tryLock()) return null
        try {
            return action()
        } finally {
            mutex.unlock()
        }
    }
}

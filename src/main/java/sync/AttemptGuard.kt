package sync

import control.AttemptSetup

/**
 * Orders kernel connect attempts: [begin] makes a new attempt the current one, so every earlier
 * attempt is superseded. Callers synchronize on the guard to check ownership.
 */
class AttemptGuard {
    class Attempt(val number: Long, val setup: AttemptSetup)

    private var nextNumber = 0L

    @Volatile
    var currentAttempt: Attempt? = null
        private set

    @Synchronized
    fun begin(setup: AttemptSetup): Attempt = Attempt(++nextNumber, setup).also { currentAttempt = it }

    /** Runs [commit] while [attempt] is still the current one; null when another attempt took over. */
    @Synchronized
    fun <T> commit(attempt: Attempt, commit: () -> T): T? = if (currentAttempt === attempt) commit() else null
}

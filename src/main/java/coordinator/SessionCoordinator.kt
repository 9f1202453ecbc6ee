package coordinator

import java.util.concurrent.ConcurrentHashMap

/**
 * RemoteSession's session coordinator: runs the session requests that SafeRequestJob hands it, by id. [perform] does
 * one request; its outcome is kept, so a later run of the same id reuses it unless forced, and with notify it goes to
 * [onResult]. A guess: the first commit shows only the call runRequest(id, force, notify); the reuse and the
 * listener are the plainest reading of force and notify.
 * StateProvider kind 26 builds it too (scope, session key and five session steps, seven arguments); that form is
 * written once its step classes (LoadTask, SyncTask, RefreshTask) exist.
 */
class SessionCoordinator(
    private val perform: suspend (Long) -> Any?,
    private val onResult: (Long, Any?) -> Unit = { _, _ -> },
) {
    private val outcomes = ConcurrentHashMap<Long, Result<Any?>>()

    suspend fun runRequest(id: Long, force: Boolean, notify: Boolean): Any? {
        val kept = if (force) null else outcomes[id]
        val outcome = if (kept != null) kept.getOrThrow() else perform(id).also { outcomes[id] = Result.success(it) }
        if (notify) onResult(id, outcome)
        return outcome
    }

    /** The name the session view model's callers give [runRequest]. */
    suspend fun request(id: Long, force: Boolean, notify: Boolean): Any? = runRequest(id, force, notify)
}

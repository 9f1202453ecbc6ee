package app.session

import coordinator.SessionCoordinator

/**
 * Runs one request on behalf of [owner] and swallows any failure.
 * Kind 0 asks a [SessionCoordinator] and yields its outcome, or null when it fails;
 * every other kind forwards to the [SessionViewModel]'s repository and yields Unit.
 */
class SafeRequestJob(
    private val owner: Any,
    private val id: Long,
    private val force: Boolean,
    private val notify: Boolean,
    private val kind: Int,
) {
    suspend fun run(): Any? =
        if (kind == 0) {
            // A wrong owner type throws inside runCatching too, so it also yields null.
            runCatching { (owner as SessionCoordinator).runRequest(id, force, notify) }.getOrNull()
        } else {
            // Any failure is discarded here; this branch yields Unit whether or not the request
            // succeeded.
            runCatching { (owner as SessionViewModel).repository.request(id, force, notify) }
            Unit
        }
}

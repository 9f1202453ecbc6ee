/*
 * Tracks a pending request's id, expiry instant and deferred result signal.
 */
package app.session

import java.time.Instant
import kotlinx.coroutines.CompletableDeferred

private data class Refresh(
    val requestId: String,
    val expiresAt: Instant,
    val result: CompletableDeferred<Unit>,
)

/*
 * Pairs a sequence number and lane with a pending Deferred result.
 */
package app.session

import kotlinx.coroutines.Deferred

internal data class ServiceWaiting(
    val sequence: Long,
    val lane: String,
    val result: Deferred<*>
)

/*
 * One recovery attempt's revision, origin, deadline in clock milliseconds and shared retry budget.
 */
package app.network

import app.budget.Budget

internal data class RecoveryTicket(
    val revision: Long,
    val accountId: String,
    val hostId: String,
    val sourceId: String,
    val deadlineMs: Long,
    val budget: Budget,
)

/*
 * Groups a plan status with an optional live subscription and optional billing and until strings.
 */
package app.remote.ui

import app.account.PlanStatus
import app.commerce.MobileSubscription

data class StatusSource(
    val status: PlanStatus,
    val live: MobileSubscription?,
    val billing: String?,
    val until: String?,
)

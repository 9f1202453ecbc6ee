package app.remote.ui

import app.account.PlanStatus
import app.commerce.MobileSubscription

/**
 * The membership that PlanHelper.resolveSubscriptionState settles on: its status [notice], the store subscription it
 * came from ([latest]; null when only the entitlement or a loading placeholder stands), its billing [period] and the
 * date it runs [until].
 */
data class ResolvedSubscription(
    val notice: PlanStatus,
    val latest: MobileSubscription?,
    val period: String?,
    val until: String?,
)

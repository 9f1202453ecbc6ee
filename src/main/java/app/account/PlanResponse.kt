/*
 * Carries an AccountPlanLimits value with two flags, purchaseOpen and highFpsTrial.
 */
package app.account

public data class AccountPlanResponse(
    val plan: AccountPlanLimits,
    val purchaseOpen: Boolean,
    val highFpsTrial: Boolean
)

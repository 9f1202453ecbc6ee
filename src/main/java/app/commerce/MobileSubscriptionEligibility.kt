/*
 * Carries whether a purchase may start and whether trial remains.
 */
package app.commerce

data class MobileSubscriptionEligibility(
    val canStartPurchase: Boolean,
    val reason: String? = null,
    val accountTrialAvailable: Boolean,
)

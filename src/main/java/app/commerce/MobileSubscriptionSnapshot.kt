/*
 * Pairs a list of subscriptions with their eligibility.
 */
package app.commerce

data class MobileSubscriptionSnapshot(
    val subscriptions: List<MobileSubscription>,
    val eligibility: MobileSubscriptionEligibility,
)

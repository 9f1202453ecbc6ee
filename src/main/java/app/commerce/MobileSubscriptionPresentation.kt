/*
 * Builds the state a subscription screen renders, either from a fetched MobileSubscriptionSnapshot
 * through from or as a fixed fallback through unavailable. The constructor defaults describe an
 * unconfigured, unavailable state with no products, notice or subscriptions. Neither factory sets
 * subscriptionItems, so it keeps its empty default.
 */
package app.commerce

import app.remote.ui.LabelProvider

internal data class MobileSubscriptionPresentation(
    val configured: Boolean = false,
    val phase: CommercePhase = CommercePhase.UNAVAILABLE,
    val items: List<MobilePaywallProduct> = emptyList(),
    val notice: LabelProvider? = null,
    val subscriptions: List<MobileSubscription> = emptyList(),
    val subscriptionItems: List<MobileSubscriptionItem> = emptyList(),
) {
    companion object {
        /**
         * The phase is READY when the snapshot allows a new purchase and ACTIVE otherwise. The
         * introductory trial is offered only when all three conditions hold: purchase can start, a
         * trial is configured, and the caller says trial presentation is eligible. Each known
         * eligibility reason maps to its own status notice, and any other reason, including null,
         * leaves the notice empty.
         */
        fun from(
            snapshot: MobileSubscriptionSnapshot,
            configuredTrial: Boolean,
            trialPresentationEligible: Boolean,
        ): MobileSubscriptionPresentation {
            val eligibility = snapshot.eligibility
            val canStart = eligibility.canStartPurchase
            val reason = eligibility.reason
            val phase = if (canStart) CommercePhase.READY else CommercePhase.ACTIVE
            return MobileSubscriptionPresentation(
                subscriptions = snapshot.subscriptions,
                configured = true,
                phase = phase,
                items = MobilePaywallProducts.all(
                    eligibility,
                    introductoryTrialPresentationAllowed = canStart && configuredTrial && trialPresentationEligible,
                ),
                notice = when (reason) {
                    "membership-active" -> UiText.MembershipStatusActive
                    "renewal-still-enabled" -> UiText.MembershipStatusAutoRenewEnabled
                    "renewal-state-unconfirmed" -> UiText.MembershipStatusRenewalUnconfirmed
                    else -> null
                },
            )
        }

        /**
         * Unlike the defaults, configured is true here, while items stay empty and the notice
         * reports that membership status is unavailable.
         */
        fun unavailable(): MobileSubscriptionPresentation = MobileSubscriptionPresentation(
            configured = true,
            phase = CommercePhase.UNAVAILABLE,
            notice = UiText.MembershipStatusUnavailable,
            subscriptions = emptyList(),
        )
    }
}

package app.commerce

/** One row of the membership paywall: the plan, how it is billed, and an optional note. */
internal data class MobilePaywallProduct(
    val period: String,
    val title: UiText,
    val detail: UiText,
    val note: UiText? = null,
)

internal object MobilePaywallProducts {
    /**
     * The auto-renewing plans the app sells (periods as SubscriptionPeriods names them). The
     * trial note goes on the monthly plan only when the caller allows it and the account still
     * has its trial.
     */
    fun all(
        eligibility: MobileSubscriptionEligibility,
        introductoryTrialPresentationAllowed: Boolean,
    ): List<MobilePaywallProduct> {
        val trial = introductoryTrialPresentationAllowed && eligibility.accountTrialAvailable
        return listOf(
            MobilePaywallProduct("monthly-auto", UiText.PlanMonthly, UiText.PlanAutoRenew, UiText.PlanTrial.takeIf { trial }),
            MobilePaywallProduct("annual", UiText.PlanAnnual, UiText.PlanAutoRenew),
        )
    }
}

/*
 * Holds what a membership paywall shows: plan status, purchase options with the selected option
 * key, and an optional reminder, purchase presentation, bar, beta notice, status card and payment
 * sheet.
 */
package app.remote.ui

import app.account.PlanStatus
import app.commerce.MobilePurchasePresentation

data class MembershipPaywall(
	val status: PlanStatus?,
	val reminder: LabelProvider?,
	val options: List<MembershipPurchaseOption>,
	val selectedKey: String?,
	val purchase: MobilePurchasePresentation?,
	val bar: MembershipPaywallBar?,
	val betaNotice: ResourceString?,
	val statusCard: MembershipStatusCard?,
	val paymentSheet: MembershipPaymentSheet?
)

/*
 * Immutable paywall-bar values. Only startsTrial (false) and note (null) have defaults; every
 * other field must be passed.
 */
package app.remote.ui

import app.commerce.PurchaseAttempt as PurchaseIntent

data class MembershipPaywallBar(
    val startsTrial: Boolean = false,
    val label: UiText,
    val note: ResourceText? = null,
    val enabled: Boolean,
    val purchaseIntent: PurchaseIntent,
    val opensPaymentChooser: Boolean,
    val terms: ResourceText,
)

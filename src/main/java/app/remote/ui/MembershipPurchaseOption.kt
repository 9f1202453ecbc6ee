package app.remote.ui

import app.commerce.MobileCommerceProduct

/**
 * One purchasable plan on the paywall: its [key] (the paywall's selectedKey), the store [product] it buys (null when
 * the store does not list it) and whether it is the [recommended] one.
 */
data class MembershipPurchaseOption(
    val key: String,
    val product: MobileCommerceProduct?,
    val recommended: Boolean,
)

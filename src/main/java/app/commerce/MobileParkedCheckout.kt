/*
 * Pairs a checkout attempt with the product it was started for.
 */
package app.commerce

data class MobileParkedCheckout(
    val attempt: MobileCheckoutAttempt,
    val product: MobileCommerceProduct,
)

/*
 * Bundles one checkout attempt's provider and phase with an optional session, product, price and
 * result.
 */
package app.commerce

class PurchaseAttempt(
    val session: MobilePurchasePresentation?,
    val provider: String,
    val product: MobileCommerceProduct?,
    val price: MobileCheckoutPrice?,
    val phase: ProviderStatus,
    val result: MobileCheckoutAttempt?
)

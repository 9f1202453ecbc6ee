/*
 * Checkout attempt record whose init throws IllegalArgumentException on a malformed request key,
 * provider product id or non-null order id.
 */
package app.commerce

data class MobileCheckoutAttempt(
    val requestKey: String,
    val providerProductId: String,
    val orderId: String?,
    val quotedPrice: MobileCheckoutPrice?,
) {
    init {
        require(requestKey.matches(Regex("^[\\u0021-\\u007e]{8,192}$")))
        require(providerProductId.matches(Regex("^[A-Za-z0-9._:-]{3,192}$")))
        if (orderId != null) require(orderId.matches(Regex("^[A-Za-z0-9._:-]{8,192}$")))
    }
}

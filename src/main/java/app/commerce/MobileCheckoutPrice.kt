/*
 * Requires a known ISO 4217 currency code and a positive minor-unit amount.
 */
package app.commerce

import java.util.Currency

data class MobileCheckoutPrice(val currency: String, val amountMinor: Long) {
    init {
        Currency.getInstance(currency)
        require(amountMinor > 0)
    }
}

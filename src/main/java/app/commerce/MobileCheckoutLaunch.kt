package app.commerce

/**
 * Unlike MobileCheckoutAttempt, orderId is required here; launch receives a String and suspends.
 */
internal data class MobileCheckoutLaunch<T>(
    val providerProductId: String,
    val orderId: String,
    val price: MobileCheckoutPrice?,
    val launch: suspend (String) -> T,
)

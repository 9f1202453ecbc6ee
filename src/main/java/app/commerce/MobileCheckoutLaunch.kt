package app.commerce

/**
 * Unlike MobileCheckoutAttempt, orderId is required here; launch takes no argument and suspends.
 */
internal data class MobileCheckoutLaunch<T>(
    val providerProductId: String,
    val orderId: String,
    val price: MobileCheckoutPrice?,
    val launch: suspend () -> T,
)

/*
 * Holds a provider product id with its prepared Alipay launch request.
 */
package app.commerce

data class AlipayPreparedPurchase(
    val providerProductId: String,
    val request: AlipayAppLaunchRequest,
)

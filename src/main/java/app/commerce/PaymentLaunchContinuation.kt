/*
 * Prepares a checkout with the gateway and wraps the provider launch in a deferred lambda. Kind 0
 * uses the Alipay PaymentLauncher, and any other kind uses the WeChatPayLauncher.
 */
package app.commerce

internal class PaymentLaunchContinuation(
    private val kind: Int,
    private val gateway: PaymentGateway,
    private val target: Any,
) {
    suspend fun launch(productId: String, idempotencyKey: String): MobileCheckoutLaunch<PayOutcome> =
        when (kind) {
            0 -> {
                val launcher = target as PaymentLauncher
                val prepared = gateway.prepareAlipayPayment(productId, idempotencyKey)
                val request = prepared.request
                // The gateway call runs now, but the payment SDK opens only when launch is
                // invoked. Only the Alipay branch reports a price, in CNY minor units.
                MobileCheckoutLaunch(
                    providerProductId = prepared.providerProductId,
                    orderId = request.orderId,
                    price = MobileCheckoutPrice("CNY", request.amountMinor),
                    launch = { launcher.launch(prepared.request) },
                )
            }

            else -> {
                val launcher = target as WeChatPayLauncher
                val prepared = gateway.prepareWechatPayment(productId, idempotencyKey)
                MobileCheckoutLaunch(
                    providerProductId = prepared.providerProductId,
                    orderId = prepared.request.orderId,
                    price = null,
                    launch = { launcher.launch(prepared.request) },
                )
            }
        }
}

package app.commerce

/** The mobile-payment endpoints of the commerce server: capabilities, prepare and confirm. */
interface PaymentApi {
    suspend fun getAlipayCapabilities(): Boolean

    suspend fun getWechatCapabilities(): Set<String>

    suspend fun confirmWechatOrder(orderId: String): ConfirmationStatus

    suspend fun confirmAlipayOrder(orderId: String): ConfirmationStatus

    suspend fun prepareWechatPayment(productId: String, idempotencyKey: String): PreparedPurchase

    suspend fun prepareAlipayPayment(productId: String, idempotencyKey: String): AlipayPreparedPurchase
}

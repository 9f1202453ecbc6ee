package app.commerce

import java.util.UUID
import kotlinx.coroutines.delay

/**
 * The checkout's view of the payment server: creates provider orders, hands them to the
 * provider's launcher and confirms them, polling a pending order up to [confirmAttempts] times.
 */
internal class PaymentRepository(
    configuration: ProductCode,
    engine: suspend () -> String,
    session: SessionTokenManager,
    private val confirmAttempts: Int,
    private val confirmIntervalMillis: Long = 1_000,
) {
    val gateway = PaymentGateway(configuration, engine, session = session)

    /** A fresh request key for a new checkout attempt; a retried order resends the stored one. */
    fun productId(): String = UUID.randomUUID().toString()

    suspend fun createAlipayOrder(
        productId: String,
        idempotencyKey: String,
        launcher: PaymentLauncher,
    ): MobileCheckoutLaunch<PayOutcome> = PaymentLaunchContinuation(0, gateway, launcher).launch(productId, idempotencyKey)

    suspend fun createWechatOrder(
        productId: String,
        idempotencyKey: String,
        launcher: WeChatPayLauncher,
    ): MobileCheckoutLaunch<PayOutcome> = PaymentLaunchContinuation(1, gateway, launcher).launch(productId, idempotencyKey)

    suspend fun confirmAlipay(orderId: String): ConfirmResult = poll { gateway.confirmAlipayOrder(orderId) }

    /** Confirms a WeChat order. */
    suspend fun confirm(orderId: String): ConfirmResult = poll { gateway.confirmWechatOrder(orderId) }

    // An order that stays pending after the last attempt is reported as PENDING, so the user can
    // confirm it again later; a closed order arrives as the payment-order-closed error.
    private suspend fun poll(request: suspend () -> ConfirmationStatus): ConfirmResult {
        repeat(confirmAttempts.coerceAtLeast(1)) { attempt ->
            if (attempt > 0) delay(confirmIntervalMillis)
            if (request() == ConfirmationStatus.ACTIVE) return ConfirmResult.FULFILLED
        }
        return ConfirmResult.PENDING
    }
}

package app.commerce

/** Hands a prepared Alipay order to the payment app and waits for its outcome. */
interface PaymentLauncher {
    suspend fun launch(request: AlipayAppLaunchRequest): PayOutcome
}

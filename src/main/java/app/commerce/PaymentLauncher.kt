package app.commerce

/** Hands a prepared Alipay order to the payment app and waits for its outcome. */
interface PaymentLauncher {
    /** Whether a launch could start now. */
    fun canLaunch(): Boolean

    suspend fun launch(request: AlipayAppLaunchRequest): PayOutcome
}

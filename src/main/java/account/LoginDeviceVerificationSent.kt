/*
 * Holds the masked phone and the resend and code-lifetime timings.
 */
package account

data class LoginDeviceVerificationSent(
    val maskedPhone: String,
    val resendAfterSeconds: Int,
    val codeTtlSeconds: Int,
)

/*
 * Carries a failed device login's status and code, plus optional limits.
 */
package account

data class LoginDeviceFailure(
    val status: Int,
    val code: String,
    val removal: AccountDeviceRemovalNotice?,
    val attemptsLeft: Int?,
    val retryAfterSeconds: Int?,
    val deviceLimit: Int?,
)

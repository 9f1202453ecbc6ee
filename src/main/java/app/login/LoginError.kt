package app.login

/**
 * Why a QR-login, TV-pairing or host-binding request failed, as the login screen tells it.
 * QrLoginStatusMapper maps error codes and throwables onto these; the code sets are read there.
 */
enum class LoginError {
    NETWORK,
    UNAVAILABLE,
    TV_UNAVAILABLE,
    EXPIRED,
    CANCELLED,
    SCANNED_ELSEWHERE,
    HANDLED,
    NOT_ALLOWED,
    DEVICE_NOT_VERIFIED,
    SIGN_IN_REQUIRED,
    RATE_LIMITED,
    BINDING_REJECTED,
    BINDING_EXPIRED,
    HOST_LIMIT,
    FAILED,
    ;

    companion object {
        /** The login was already confirmed or denied. */
        @JvmField
        val handledCodes = setOf("qr-login-already-decided", "qr-login-confirmed", "qr-login-denied")

        @JvmField
        val deviceNotVerifiedCodes = setOf("login-device-verification-required", "login-device-verification-expired")

        @JvmField
        val signInRequiredCodes = setOf(
            "account-session-required",
            "account-session-ended",
            "account-session-expired",
            "account-session-not-bootstrapped",
        )

        @JvmField
        val networkCodes = setOf(
            "account-service-unavailable",
            "login-device-network-failed",
            "login-device-timeout",
            "login-device-service-unavailable",
        )

        /** The binding offer ran out before it was redeemed or approved. */
        @JvmField
        val bindingExpiredCodes = setOf("host-binding-offer-expired", "host-binding-approval-timeout")

        @JvmStatic
        fun fromThrowable(error: Throwable): LoginError = QrLoginStatusMapper.fromThrowable(error)

        @JvmStatic
        fun fromCode(code: String?): LoginError = QrLoginStatusMapper.fromErrorCode(code)
    }
}

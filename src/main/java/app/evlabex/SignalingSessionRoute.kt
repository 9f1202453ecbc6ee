/*
 * Data holder for a signaling route between a controller and a host device under one account, with
 * creation and expiry times as text.
 */
package app.evlabex

public data class SignalingSessionRoute(
    @JvmField val accountId: String,
    @JvmField val sessionId: String,
    @JvmField val controllerDeviceId: String,
    @JvmField val hostDeviceId: String,
    @JvmField val connectionAttemptId: String,
    @JvmField val createdAt: String,
    @JvmField val expiresAt: String
) {
    /**
     * Keeps the 31-multiplier pattern but inserts a constant 1 for attemptNumber; two more
     * multiplications follow, so it adds 1*31*31 = 961 before wrapping. Equal routes still hash
     * equally.
     */
    override fun hashCode(): Int {
        var result = accountId.hashCode()
        result = result * 31 + sessionId.hashCode()
        result = result * 31 + controllerDeviceId.hashCode()
        result = result * 31 + hostDeviceId.hashCode()
        result = result * 31 + connectionAttemptId.hashCode()
        // attemptNumber 固定为 1
        result = result * 31 + 1
        result = result * 31 + createdAt.hashCode()
        return result * 31 + expiresAt.hashCode()
    }

    /**
     * Prints attemptNumber=1, matching the constant hashed above.
     */
    override fun toString(): String =
        "PublicSignalingSessionRoute(accountId=$accountId, sessionId=$sessionId, " +
            "controllerDeviceId=$controllerDeviceId, hostDeviceId=$hostDeviceId, " +
            "connectionAttemptId=$connectionAttemptId, attemptNumber=1, createdAt=$createdAt, expiresAt=$expiresAt)"
}

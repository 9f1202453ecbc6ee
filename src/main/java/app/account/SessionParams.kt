package app.account

/**
 * The ids one public signal session is bound to: every signal carries them, and the key agreement
 * hashes them in.
 */
data class SessionParams(
    val accountId: String,
    val sessionId: String,
    val connectionAttemptId: String,
    val controllerDeviceId: String,
    val hostDeviceId: String,
)

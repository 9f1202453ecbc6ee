/*
 * Immutable record tying a grant id and expiry to a session and connection attempt.
 */
package remote.session

internal data class EvlaBexGrantLease(
    val sessionId: String,
    val connectionAttemptId: String,
    val grantId: String,
    val grantExpiresAt: String,
)

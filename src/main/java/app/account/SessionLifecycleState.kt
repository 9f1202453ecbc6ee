/*
 * Serializable snapshot of a session's lifecycle phase; every field except schemaVersion, phase
 * and transitionedAt may be null, and timestamps stay strings.
 */
package app.account

@kotlinx.serialization.Serializable
data class AccountSessionLifecycleState(
    val schemaVersion: Int,
    val phase: AccountSessionState,
    val providerId: String?,
    val accountId: String?,
    val sessionId: String?,
    val refreshAfter: String?,
    val expiresAt: String?,
    val updatedAt: String?,
    val transitionedAt: String,
    val diagnosticCode: String?,
)

/*
 * Carries one power operation's outcome, with optional token and expiry.
 */
package app.remote.ui

data class RemotePowerResult(
    val operationId: String,
    val action: String,
    val state: String,
    val reason: String,
    val token: String?,
    val expiresAt: Long?
)

/*
 * Event that revokes the credential and sends the session to recovery with its diagnostic.
 */
package app.account

data class CredentialRevoked(
    override val occurredAt: String,
    val diagnosticCode: String,
) : SessionEvent

/*
 * Event ending a refresh with a new session record that replaces the state.
 */
package app.account

data class RefreshSucceeded(
    override val occurredAt: String,
    val session: AccountSessionSecretRecord,
) : SessionEvent

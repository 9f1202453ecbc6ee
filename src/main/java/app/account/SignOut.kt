/*
 * Event that signs out, clearing every session field from the state.
 */
package app.account

data class SignOut(
    override val occurredAt: String,
) : SessionEvent

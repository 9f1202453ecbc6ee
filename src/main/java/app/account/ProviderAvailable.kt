/*
 * Event that lets an UNAVAILABLE session resume or fall into recovery.
 */
package app.account

data class ProviderAvailable(
    override val occurredAt: String,
) : SessionEvent

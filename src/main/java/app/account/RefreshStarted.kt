/*
 * Event that begins a refresh from ACTIVE or REFRESH_REQUIRED.
 */
package app.account

data class RefreshStarted(
    override val occurredAt: String,
) : SessionEvent

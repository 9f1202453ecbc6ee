/*
 * Event ending a refresh attempt in failure, carrying its diagnostic code.
 */
package app.account

data class RefreshFailed(
    override val occurredAt: String,
    val diagnosticCode: String,
) : SessionEvent

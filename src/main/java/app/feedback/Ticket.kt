/*
 * Account key and generation a submission was started under.
 */
package app.feedback

internal data class Ticket(
    val scopeKey: String,
    val generation: Long,
)

/*
 * Plain record pairing an account id with a generation number.
 */
package app.commerce

data class Ticket(
    val accountId: String,
    val generation: Long,
)

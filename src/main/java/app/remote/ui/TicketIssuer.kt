/*
 * Issues tickets for an account stamped with a counter. A ticket validates only while the account
 * matches and the counter is unchanged.
 */
package app.remote.ui

import app.commerce.Ticket

class TicketIssuer {
    @JvmField
    var deadlineNanos = 0L

    /**
     * Clamped at zero, so a deadline already past reads as no time left.
     */
    fun remainingNanos(): Long = (deadlineNanos - System.nanoTime()).coerceAtLeast(0L)

    fun issueTicket(forAccount: String): Ticket {
        // Incrementing before stamping gives the new ticket the current counter value, so any
        // earlier ticket stops matching.
        deadlineNanos += 1
        return Ticket(accountId = forAccount, generation = deadlineNanos)
    }

    // A ticket stays valid only until the next issue or advance.
    fun isTicketValid(
        ticket: Ticket,
        forAccount: String,
    ): Boolean =
        ticket.accountId == forAccount && ticket.generation == deadlineNanos

    fun advance() {
        deadlineNanos += 1
    }
}

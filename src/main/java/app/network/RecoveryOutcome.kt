package app.network

/** How a recovery wait ended: reconnected in time, or the ticket's deadline or attempts ran out. */
enum class RecoveryOutcome {
    RECOVERED,
    TIMED_OUT,
}

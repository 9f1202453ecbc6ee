package app.evlabex

/**
 * Elapsed-clock readings, in milliseconds, taken while a relay session was prepared: host
 * authorized, signal session created, TURN credential fetched, TURN ready.
 */
internal data class NegotiationTimings(
    val hostAuthorizedAt: Long,
    val sessionCreatedAt: Long,
    val credentialFetchedAt: Long,
    val turnReadyAt: Long,
)

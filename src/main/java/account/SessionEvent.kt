package account

/**
 * Outcome of a session refresh: Refreshed with new tokens, Ended with a reason code, or
 * DeferredEvent when the service could not answer and the session is kept for a later retry.
 */
sealed interface SessionEvent

/** The refresh could not complete now; the stored session stays and is retried later. */
data object DeferredEvent : SessionEvent

package app.account

/**
 * An input to the account session state machine (AccountSessionTransitions). Every event carries
 * the time it happened as canonical UTC text.
 */
sealed interface SessionEvent {
    val occurredAt: String
}

package app.budget

/**
 * Retry budget shared by the recovery tickets of one physical loss. The attempt that may run now
 * is [retryableAttempt]; Throttle advances it as attempts are spent, so a superseded attempt can
 * tell that it no longer owns the budget.
 */
class Budget {
    @Volatile
    var retryableAttempt: Int = 0
}

package app.session

// Suspends for the given number of milliseconds.
class DelayContinuation {
    /**
     * Cancellable while waiting; zero or negative values return at once.
     */
    suspend operator fun invoke(delayMillis: Long) = kotlinx.coroutines.delay(delayMillis)
}

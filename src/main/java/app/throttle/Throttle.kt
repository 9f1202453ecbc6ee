package app.throttle

import app.budget.Budget
import app.network.Outcome
import app.remote.ui.ElapsedRealtimeProvider
import kotlin.coroutines.cancellation.CancellationException

/**
 * Spends a shared [Budget] of attempts: each try takes the next attempt number, a failed one (an
 * error, or a false result) waits [policy] before the next, and the run stops at [maxAttempts].
 */
class Throttle {
    suspend fun run(
        state: Budget,
        maxAttempts: Int,
        clock: ElapsedRealtimeProvider,
        policy: suspend (Int) -> Unit,
        block: suspend (Int) -> Any?,
    ): Outcome {
        var last: Outcome = Outcome.Cancelled
        while (true) {
            // Tickets of one loss share the budget, so a later ticket continues the count.
            val attempt = state.retryableAttempt + 1
            if (attempt > maxAttempts) return last
            state.retryableAttempt = attempt
            last = try {
                when (val result = block(attempt)) {
                    is Outcome -> return result
                    false -> Outcome.Value(false)
                    else -> return Outcome.Value(result)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Outcome.Failed(error)
            }
            if (attempt < maxAttempts) policy(attempt)
        }
    }
}

package app.network

import kotlinx.coroutines.delay

/** Wait between recovery attempts: linear, one second per attempt already made. */
object RetryBackoff {
    suspend fun await(attempt: Int) {
        delay(attempt * 1000L)
    }
}

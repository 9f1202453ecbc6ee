package app.remote.ui

import android.os.SystemClock
import app.remote.ui.ConnectionState
import kotlin.math.min

/**
 * Polling and retry delays while waiting on a remote device, plus the check that ties
 * an asynchronous callback to the attempt that scheduled it.
 */
class RetryBackoff {
    /** Upper bound for [boundedDelay]; also the attempt revision checked by [matchesToken]. */
    var retryCount: Long = 0L

    /** Start of the polling window (-1 until it starts); also the generation checked by [matchesToken]. */
    var startMillis: Long = 0L

    /** The connection state for the delay methods, or the pending target device id for [matchesToken]. */
    var connection: Any? = null

    fun boundedDelay(): Int {
        val attempts = retryCount
        if (!(connection as ConnectionState).isConnected()) {
            // A retryCount above zero is used as a delay capped at 10000 ms while disconnected;
            // zero or less means the full cap. When connected the cap is 1800000 ms.
            return if (attempts > 0L) min(attempts.toInt(), 10000) else 10000
        }
        return if (attempts > 0L) min(attempts.toInt(), 1800000) else 1800000
    }

    fun nextPollDelay(): Int {
        if (!(connection as ConnectionState).isConnected()) return 700
        val now = SystemClock.uptimeMillis()
        // The polling window starts with the first poll after it was reset to -1.
        if (startMillis == -1L) {
            startMillis = now
        }
        val elapsed = now - startMillis
        // Example: 90 s into the window polls every 1000 ms, 200 s every 2000 ms, past 300 s every
        // 4000 ms.
        return when {
            elapsed <= 120_000L -> 1000
            elapsed <= 300_000L -> 2000
            else -> 4000
        }
    }

    /** Starts over: no attempts made, the polling window not started, no target. */
    fun reset() {
        retryCount = 0L
        startMillis = -1L
        connection = null
    }

    /** Invalidates every token issued before this call. */
    fun recordAttempt() {
        // Bumping both counters and clearing the target makes every earlier token fail
        // [matchesToken].
        retryCount++
        startMillis++
        connection = null
    }

    /**
     * All four must hold. The stored target must still equal the callback's device id.
     */
    fun matchesToken(token: ConnectionOperationToken, callbackTargetDeviceId: String): Boolean =
        token.revision == retryCount &&
            token.sessionGeneration == startMillis &&
            token.targetDeviceId == callbackTargetDeviceId &&
            connection as String? == callbackTargetDeviceId
}

/** Whether the state's session takes input (its session info is set); a guess: the interface names no connected flag. */
private fun ConnectionState.isConnected(): Boolean = sessionInfo != null

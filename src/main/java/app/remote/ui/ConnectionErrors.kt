package app.remote.ui

import kotlinx.coroutines.TimeoutCancellationException

/** Maps a connect failure to the code that ControllerUiState.connectionFailure keeps. */
object ConnectionErrors {
    private val codePattern = Regex("^[a-z0-9]+(-[a-z0-9]+)+$")

    /**
     * A timeout is "connection-timeout"; a message that is itself a code (such as "account-host-authorization-rejected")
     * is kept; anything else is "connection-failed". The two fixed codes are guesses.
     */
    fun fromThrowable(error: Throwable): String = when {
        error is TimeoutCancellationException -> "connection-timeout"
        error.message?.let(codePattern::matches) == true -> error.message!!
        else -> "connection-failed"
    }
}

package app.network

/** Result of a throttled run: the last attempt's value, a superseded run, or the error that used up the attempts. */
sealed class Outcome {
    object Cancelled : Outcome()

    data class Value(val value: Any?) : Outcome()

    data class Failed(val error: Throwable) : Outcome()
}

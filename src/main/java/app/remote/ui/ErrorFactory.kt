package app.remote.ui

/** Builds the user-facing text of a failure: the caller's prefix, then the error's message (a guess at the format). */
object ErrorFactory {
    fun formatError(prefix: String, error: Throwable): String {
        val detail = error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
        return "$prefix（$detail）"
    }

    fun format(prefix: String, error: Throwable): String = formatError(prefix, error)
}

package errors

/** A failure identified by a stable error code, which is also its message. */
open class ErrorCodeException(val code: String) : IllegalArgumentException(code)

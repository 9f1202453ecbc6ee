package account

/**
 * The code string is also the exception message. details is the number the error carries, may be
 * null: the limit of a limit error (LimitParser) or the wait of a rate limit, in seconds.
 */
open class ApiErrorException @JvmOverloads constructor(
    val code: String,
    val details: Int? = null,
) : IllegalArgumentException(code)

package account

/**
 * The code string is also the exception message; httpStatus may be null.
 */
open class ApiErrorException(
    val code: String,
    val httpStatus: Int? = null,
) : IllegalArgumentException(code)

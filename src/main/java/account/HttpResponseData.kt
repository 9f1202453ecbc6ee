package account

/**
 * Raw HTTP status code and response body text, kept unparsed.
 */
internal data class AccountHttpResponse(
    val status: Int,
    val body: String,
)

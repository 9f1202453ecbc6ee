/*
 * Holds an integer HTTP status and the body as text, compared by value.
 */
package account

data class HttpResponseData(
    val status: Int,
    val body: String,
)

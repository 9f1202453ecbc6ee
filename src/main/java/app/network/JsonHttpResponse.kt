/*
 * Holds an HTTP status code with its response body as text.
 */
package app.network

internal data class JsonHttpResponse(
    val status: Int,
    val body: String,
)

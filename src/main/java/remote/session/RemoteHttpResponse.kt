/*
 * Holds an HTTP status code together with the response body as text.
 */
package remote.session

data class RemoteHttpResponse(val status: Int, val body: String)

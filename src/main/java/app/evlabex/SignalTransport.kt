package app.evlabex

/**
 * Sends one request of the public signalling service and returns its status, body and headers.
 * NetworkRouter picks the network for it; the body is null for requests that carry none.
 */
interface SignalTransport {
    suspend fun sendRequest(
        method: String,
        target: String,
        token: String,
        bodyJson: String?,
        timeoutMs: Int,
    ): PublicSignalHttpResponse
}

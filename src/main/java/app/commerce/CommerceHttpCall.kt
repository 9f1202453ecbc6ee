/*
 * Sends one authenticated JSON request over HttpURLConnection and returns its status and
 * size-capped body as a PaymentHttpResponse. execute checks the token and headers before any
 * connection opens, opens it through the injected ConnectionOpener, optionally writes a body, then
 * reads the success or error stream through ConnectionOpener.readResponseBody.
 */
package app.commerce

import java.net.HttpURLConnection
import java.net.URL

internal class CommerceHttpCall(
    private val token: String,
    private val headers: Map<String, String>,
    private val connector: ConnectionOpener,
    private val url: String,
    private val method: String,
    private val requestBody: String?
) {
    fun execute(): PaymentHttpResponse {
        // The token must be 24 to 8192 printable ASCII characters, since it goes verbatim into the
        // Authorization header.
        require(PaymentValidator.isPrintableAscii(token) && token.length in 24..8192) {
            "invalid-commerce-token"
        }
        // Idempotency-Key is the only header name allowed, and an empty map passes.
        require(headers.keys.all { name ->
            name == "Idempotency-Key"
        }) { "invalid-payment-header" }
        require(headers.values.all(PaymentValidator::isPrintableAscii)) { "invalid-payment-header" }
        val connection = connector.resolve(URL(url)) as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 7_000
            connection.readTimeout = 30_000
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            for ((key, value) in headers) {
                connection.setRequestProperty(key, value)
            }
            // String::toByteArray encodes as UTF-8. The body is capped at 1,310,720 bytes before
            // output is enabled, and fixed-length mode sends exactly that many bytes.
            requestBody?.let(String::toByteArray)?.let { bytes ->
                require(bytes.size <= 1_310_720) { "payment-request-size" }
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=utf-8"
                )
                connection.outputStream.use { output -> output.write(bytes) }
            }
            val status = connection.responseCode
            // Statuses 200 to 299 read the input stream and all others read the error stream. A
            // null error stream yields an empty body.
            val body = (
                if (status in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                ).let { stream ->
                ConnectionOpener.readResponseBody(connector, stream)
            }
            return PaymentHttpResponse(status, body)
        } finally {
            connection.disconnect()
        }
    }
}

package account

import app.network.ServerClock
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Account-service HTTPS transport: one request, answered with its raw status and body. [isDataExport] names the
 * URLs (the account data export) whose answer the server assembles on demand; they get a longer read timeout.
 */
open class HttpTransport(
    private val isDataExport: (String) -> Boolean = { false },
    private val reader: BodyReader = BodyReader(),
) {
    open suspend fun send(
        url: String,
        method: String,
        body: String? = null,
        bearerToken: String? = null,
        headers: Map<String, String> = emptyMap(),
        contentType: String = JSON,
    ): HttpResponseData = withContext(Dispatchers.IO) {
        val connection = reader.executor(URL(url))
        try {
            connection.requestMethod = method
            connection.connectTimeout = 7_000
            connection.readTimeout = if (isDataExport(url)) 60_000 else reader.timeoutMillis
            connection.useCaches = false
            // A redirect is answered with its own status, never followed.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            bearerToken?.let {
                require(isHeaderSafe(it, 32)) { "invalid-account-access-token" }
                connection.setRequestProperty("Authorization", "Bearer $it")
            }
            headers.forEach { (name, value) ->
                require(HEADER_NAME.matches(name) && value.length <= 512 && isHeaderSafe(value, 1)) {
                    "invalid-account-request-header"
                }
                connection.setRequestProperty(name, value)
            }
            if (body != null) {
                val bytes = body.toByteArray(Charsets.UTF_8)
                require(bytes.size <= 512 * 1_024) { "account-request-size" }
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            ServerClock.updateOffset(connection)
            HttpResponseData(status, reader.readBody(if (status in 200..299) connection.inputStream else connection.errorStream))
        } finally {
            connection.disconnect()
        }
    }

    // 32 (or 1) to 16384 characters with no space, control character or DEL, so a value cannot break its header line.
    private fun isHeaderSafe(value: String, minLength: Int) =
        value.length in minLength..16_384 && value.none { it <= ' ' || it == '\u007F' }

    companion object {
        const val JSON = "application/json; charset=utf-8"
        const val FORM = "application/x-www-form-urlencoded"
        private val HEADER_NAME = Regex("^X-Codow-[A-Za-z-]{1,40}$")
    }
}

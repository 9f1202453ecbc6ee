/*
 * Sends a JSON body over HttpURLConnection and reads the response into a string with a size limit.
 * postJson writes the UTF-8 body, takes the error stream for any status of 400 or more, hands it
 * to readBody, and then disconnects.
 */
package app.network

import account.HttpResponseData
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

internal class HttpBodyReader {
    /** Posts a JSON body and returns the status with the body (capped like readBody), error bodies included. */
    fun postJson(url: String, body: String): HttpResponseData {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            return HttpResponseData(status, readBody(stream))
        } finally {
            // Runs even when writing, reading or the size check throws, so the exception reaches
            // the caller only after disconnect.
            connection.disconnect()
        }
    }

    companion object {
        @JvmStatic
        fun HttpBodyReader.readBody(stream: InputStream?): String {
            // A null stream, such as a missing error stream, gives an empty body instead of
            // failing.
            if (stream == null) return ""
            return stream.use { input ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(8192)

                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    // The limit is 262,144 bytes in total, and exactly that many is accepted. With
                    // 262,000 bytes already buffered, a further 8,192-byte read makes 270,192 and
                    // throws before that chunk is written.
                    if (output.size() + read > 262_144) {
                        throw IllegalArgumentException("http-response-size")
                    }
                    output.write(chunk, 0, read)
                }

                output.toString(StandardCharsets.UTF_8.name())
            }
        }
    }
}

/*
 * Wraps the function that opens a URLConnection, which defaults to URL.openConnection. It also
 * reads a response stream into a UTF-8 string under a fixed size cap.
 */
package app.commerce

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL
import java.net.URLConnection

internal class ConnectionOpener(
    val resolve: (URL) -> URLConnection = { it.openConnection() }
) {
    companion object {
        fun readResponseBody(connector: ConnectionOpener, stream: InputStream?): String {
            if (stream == null) return ""
            return stream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16_384)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The cap is checked before each write, so a body of exactly 131,072 bytes
                    // passes and one more byte throws.
                    if (output.size() + read > 131_072) {
                        throw IllegalArgumentException("payment-response-size")
                    }
                    output.write(buffer, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            }
        }
    }
}

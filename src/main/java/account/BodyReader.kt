/*
 * Reads an HTTP response stream into a UTF-8 string with a 4 MiB cap; AccountClient passes an
 * instance to HttpTransport as its reader.
 */
package account

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class BodyReader(
    val executor: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
    val timeoutMillis: Int = 10_000,
) {
    companion object

    fun readBody(stream: InputStream?): String {
        // A null stream yields an empty string.
        if (stream == null) return ""
        stream.use { input ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(16_384)
            while (true) {
                val count = input.read(chunk)
                if (count < 0) break
                // The check runs before writing, so exactly 4,194,304 bytes pass and one more byte
                // throws.
                if (buffer.size() + count > 4_194_304) {
                    throw IllegalArgumentException("account-response-size")
                }
                buffer.write(chunk, 0, count)
            }
            // Decoding after the full read keeps multibyte characters split across chunks intact.
            return buffer.toString(Charsets.UTF_8.name())
        }
    }

}

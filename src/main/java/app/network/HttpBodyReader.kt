package app.network

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets

internal class HttpBodyReader {
    companion object {
        @JvmStatic
        fun HttpBodyReader.readBody(stream: InputStream?): String {
            if (stream == null) return ""
            // A null stream yields an empty string. use closes the stream even when the size cap
            // throws.
            return stream.use { input ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(8192)

                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    // Caps the body at 262,144 bytes (256 KiB). A response even one byte over
                    // throws instead of being truncated.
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

/*
 * Sends authenticated HTTP requests for the remote session off the main thread and reads streams
 * up to a size cap. post is a JSON shortcut over send. send moves the work to the IO dispatcher
 * and passes every option through to LanChannelRequestCoroutine.
 */
package remote.session

import app.network.LanChannelRequestCoroutine
import app.remote.ui.WriteProgressListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.InputStream

class RemoteHttp {
    /**
     * The body is encoded as UTF-8, and the JSON content type is set only when a body exists.
     * Responses are capped at 160 KiB, which is 163,840 bytes.
     */
    suspend fun post(method: String, url: String, token: String, body: String?): RemoteHttpResponse =
        send(method = method, url = url, token = token, body = body?.toByteArray(Charsets.UTF_8),
            contentType = body?.let { "application/json" }, maxResponseBytes = 160 * 1024)

    suspend fun send(
        method: String, url: String, token: String, body: ByteArray?, contentType: String?,
        maxResponseBytes: Int, connectTimeoutMillis: Int = 12_000, onWriteProgress: WriteProgressListener? = null,
    ): RemoteHttpResponse {
        return withContext(Dispatchers.IO) {
            LanChannelRequestCoroutine().sendRequest(
                token, body, maxResponseBytes, url, method, contentType,
                connectTimeoutMillis, onWriteProgress,
            )
        }
    }

    companion object {
        // Reads the whole stream, failing once more than [limit] bytes arrive.
        fun readLimited(input: InputStream?, limit: Int): ByteArray {
            // A null stream yields an empty array rather than an error.
            if (input == null) return ByteArray(0)
            return input.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                var total = 0
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    // The check runs before each write, so a total exactly at the limit passes.
                    // With a limit of 20,000, a first 16,384-byte read passes and a second one
                    // throws. The use block closes the stream either way.
                    if (total + count > limit) throw IllegalArgumentException("remote-response-size")
                    output.write(buffer, 0, count)
                    total += count
                }
                output.toByteArray()
            }
        }
    }
}

/*
 * Fetches the release policy body with a bounded GET on the IO dispatcher, without redirects or
 * caching, and decodes it as UTF-8.
 */
package app.commerce

import app.endpoints.ServiceEndpoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class ReleasePolicyClient {
    /** Returns the release policy body, or null when the response is not 200 or the body grows past 32 KiB. */
    suspend fun fetch(): String? = withContext(Dispatchers.IO) {
        val connection = URL(ServiceEndpoints.resolve("https://updates.example/v1/release-policy")).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            // Redirects are not followed, so a 3xx response fails the status check below and
            // yields null.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != 200) return@withContext null
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                do {
                    val read = input.read(buffer)
                    if (read < 0) return@withContext output.toString(Charsets.UTF_8.name())
                    output.write(buffer, 0, read)
                } while (output.size() <= 32768)
                null
            }
        } finally {
            // Runs on every path, including the early null return.
            connection.disconnect()
        }
    }
}

/*
 * Sends the referral status and redeem requests over HTTP and hands the answers to ReferralHelper.
 * Each call first gets a token from request, then passes it to client.executeWithRetry with a
 * lambda that builds and runs the request for a given bearer. Coroutine cancellation is rethrown
 * so that it still propagates. Any other exception becomes Absent or an UNAVAILABLE refusal.
 */
package app.commerce

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.CancellationException

internal class ReferralRepository(
    private val configuration: ProductCode,
    private val request: suspend () -> String,
    private val transform: suspend () -> String?,
    private val client: SessionTokenManager,
) : ReferralApi {

    private val clientVersion = "292"
    /**
     * One client per repository, reused by every execute call.
     */
    private val cache = OkHttpClient()

    override suspend fun fetchStatus(): CommerceListener = try {
        val token = request()
        val response = client.executeWithRetry(token, { it.statusCode }, { it.body }) { bearer ->
            requestUrl(configuration, "/app/v1/me/referral", bearer)
                .get()
                .build()
                .let { execute(it) }
        }
        // Any status outside 2xx reads as no referral.
        if (response.statusCode in 200..299) ReferralHelper.parseStatus(response.body) else Absent
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        Absent
    }

    override suspend fun redeem(code: String): Binding = try {
        val token = request()
        // If transform fails, only the device id is dropped and the redeem still goes ahead.
        val body = ReferralHelper.buildRedeemQuery(
            code = code,
            clientBuild = clientVersion,
            deviceId = runCatching { transform() }.getOrNull(),
        )
        val response = client.executeWithRetry(token, { it.statusCode }, { it.body }) { bearer ->
            requestUrl(configuration, "/app/v1/me/referral/bind", bearer)
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
                .let { execute(it) }
        }
        ReferralHelper.mapResponse(response.statusCode, response.body)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        RefusedResult(DraftKind.UNAVAILABLE)
    }

    /** A request to [path] on the configured origin, sent with the bearer token. */
    private fun requestUrl(configuration: ProductCode, path: String, bearer: String): Request.Builder =
        Request.Builder()
            .url(configuration.code + path)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $bearer")

    /**
     * Runs the blocking call on the IO dispatcher, and use closes the response after its body is
     * read.
     */
    private suspend fun execute(request: Request): PaymentHttpResponse = withContext(Dispatchers.IO) {
        cache.newCall(request).execute().use { response ->
            PaymentHttpResponse(response.code, ConnectionOpener.readResponseBody(ConnectionOpener(), response.body?.byteStream()))
        }
    }

    /**
     * buildRedeemQuery sends a device id only when the whole id matches CODE_PATTERN.
     */
    companion object {
        /** Accepted shape of a device id sent with a redeem request. */
        val CODE_PATTERN = Regex("^[A-Za-z0-9._:-]{16,128}$")
    }
}

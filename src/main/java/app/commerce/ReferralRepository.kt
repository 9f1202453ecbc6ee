package app.commerce

import account.BodyReader
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.CancellationException

internal class ReferralRepository(
    private val configuration: AccountService,
    private val request: SuspendAction,
    private val transform: suspend () -> String?,
    private val client: SessionTokenManager,
) : ReferralApi {

    /**
     * Sent as clientBuild with every redeem request.
     */
    private val clientVersion = "292"
    private val cache = BodyReader()

    override suspend fun fetchStatus(): CommerceListener = try {
        val token = request()
        // Both callbacks clear the response cache, so a retried call cannot reuse a stale body.
        val response = client.executeWithRetry(token, { cache.invalidateAll() }, { cache.invalidateAll() }) {
            requestUrl(configuration, "/app/v1/me/referral")
                .get()
                .build()
                .let(cache::execute)
        }
        if (response.status in 200..299) ReferralHelper.parseStatus(response.body) else Absent
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        Absent
    }

    override suspend fun redeem(code: String): Binding = try {
        val token = request()
        val body = ReferralHelper.buildRedeemQuery(
            code = code,
            clientBuild = clientVersion,
            deviceId = runCatching { transform() }.getOrNull(),
        )
        val response = client.executeWithRetry(token, { cache.invalidateAll() }, { cache.invalidateAll() }) {
            requestUrl(configuration, "/app/v1/me/referral/bind")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
                .let(cache::execute)
        }
        ReferralHelper.mapResponse(response.status, response.body)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Network and parsing failures all surface as UNAVAILABLE.
        RefusedResult(DraftKind.UNAVAILABLE)
    }

    companion object {
        /** Accepted shape of a device id sent with a redeem request. */
        val CODE_PATTERN = Regex("^[A-Za-z0-9._:-]{16,128}$")
    }
}

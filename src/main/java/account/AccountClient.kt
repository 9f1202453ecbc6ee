/*
 * Runs phone-code sign-in, session refresh and logout against the account HTTP API. It turns
 * status codes and JSON error fields into typed results, or into exceptions whose messages are
 * fixed error keys. Each request goes through execute, which turns transport failures into null;
 * the phone methods then throw "phone-login-network", refreshSession returns DeferredEvent and
 * logOut ignores it. The requestId that requestPhoneCode returns in Sent is the identifier
 * verifyPhoneCode checks. A 200 body from verification or refresh is checked and stamped by
 * parseTokens.
 */
package account

import app.account.CryptoCodec
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class AccountClient(apiBaseUrl: String, val http: () -> Any?) : AccountService {
    companion object {
        /**
         * Request identifiers must be this prefix followed by exactly 43 letters, digits,
         * underscores or hyphens.
         */
        private val SESSION_TOKEN_PATTERN = Regex("^plr_[A-Za-z0-9_-]{43}$")
        private val CLIENT_ID_PATTERN = Regex("^client_[A-Za-z0-9_-]{16,80}$")
        val json = Json { ignoreUnknownKeys = true }
    }

    val config = BodyReader()
    internal val httpClient = HttpTransport(reader = config)
    private val clock: () -> Instant = NowSupplier
    val baseUrl = apiBaseUrl.trimEnd('/')

    suspend fun checkExists(): Boolean? {
        // Gives true on 200 and false on 404; any other status, or a transport failure, gives
        // null.
        return execute { httpClient.send("$baseUrl/v1/account/qr-login/jwks", "GET") }?.let { response ->
            when (response.status) {
                200 -> true
                404 -> false
                else -> null
            }
        }
    }

    suspend fun requestPhoneCode(phone: String): AuthEventListener {
        val normalized = PhoneLoginErrors.normalizePhoneNumber(phone)
        val device = http.invoke() as ClientInfo
        val response = execute {
            httpClient.send(
                url = "$baseUrl/v1/account/phone-login/code",
                method = "POST",
                body = buildJsonObject {
                    put("schemaVersion", 1)
                    // The number is normalized first and always sent with a "+86" prefix.
                    put("phoneNumber", "+86$normalized")
                    put("clientInstanceId", device.clientInstanceId)
                }.toString(),
            )
        }
            ?: throw IllegalStateException("phone-login-network")
        val body = response.body
        val json = HttpUtils.parseJsonObject(body)
        val errorCode = (json?.get("error") as? JsonObject)?.let {
            HttpUtils.getStringField(it, "code")
        }
        return when {
            // This branch is tested before the 202 one, so even a 202 carrying the legacy code
            // yields the placeholder instead of Sent.
            response.status == 404 || errorCode == "phone-login-use-legacy" ->
                AuthPlaceholder.INSTANCE

            response.status == 202 -> {
                val requestIdentifier = json?.let { HttpUtils.getStringField(it, "requestId") }
                // The value must be a JSON number: a quoted "30" is rejected by takeIf, and 1.5 or
                // an out-of-int value by intOrNull.
                val retryAfter = (json?.get("retryAfterSeconds") as? JsonPrimitive)
                    ?.takeIf { !it.isString }
                    ?.intOrNull
                // A missing field, a malformed id, or a retry time such as 0 or 3601 all fail as
                // an invalid response.
                if (requestIdentifier == null ||
                    !SESSION_TOKEN_PATTERN.matches(requestIdentifier) ||
                    retryAfter == null ||
                    retryAfter !in 1..3_600
                ) {
                    throw IllegalArgumentException("phone-login-invalid-response")
                }
                Sent(requestIdentifier, retryAfter)
            }

            response.status == 429 -> {
                // For 429 the hint sits inside the error object; an out-of-range value becomes
                // null, and the rate-limit exception is still thrown.
                val retryAfter = ((json?.get("error") as? JsonObject)?.get("retryAfterSeconds") as? JsonPrimitive)
                    ?.takeIf { !it.isString }
                    ?.intOrNull
                throw PhoneLoginRateLimitedException(retryAfter?.takeIf { it in 1..3_600 })
            }

            else -> throw IllegalArgumentException(
                when {
                    // Server codes are mapped to client keys; "unavailable" counts only when the
                    // status is also 503.
                    errorCode == "phone-login-challenge-required" -> "phone-login-rate-limited"
                    errorCode == "phone-login-region-unsupported" -> "phone-login-invalid-number"
                    response.status == 503 && errorCode == "phone-login-unavailable" ->
                        "phone-login-sms-unavailable"
                    else -> "phone-login-send-rejected"
                },
            )
        }
    }

    suspend fun verifyPhoneCode(requestIdentifier: String, phone: String, code: String): OidcTokenSet {
        // Exactly six ASCII digits, so "12345" or " 123456" fails before any request is sent.
        val normalizedCode = code.takeIf { Regex("^[0-9]{6}$").matches(it) }
            ?: throw IllegalArgumentException("phone-login-invalid-code")
        // A malformed identifier is reported as expired, without a network call.
        if (!SESSION_TOKEN_PATTERN.matches(requestIdentifier)) { throw IllegalArgumentException("phone-login-expired") }
        val normalizedPhone = PhoneLoginErrors.normalizePhoneNumber(phone)
        val device = http.invoke() as ClientInfo
        val response = execute { phoneLoginTokenCoroutine(requestIdentifier, normalizedCode, normalizedPhone, device) }
            ?: throw IllegalStateException("phone-login-network")
        if (response.status == 200) return parseTokens(response.body)
        val json = HttpUtils.parseJsonObject(response.body)
        val error = json?.let { HttpUtils.getStringField(it, "error") }
        // Unlike requestPhoneCode, the descriptor here is a top-level string field, not a nested
        // error object.
        val descriptor = json?.let { HttpUtils.getStringField(it, "codow_error") }
        throw IllegalArgumentException(
            when {
                // Rate limiting is checked first, so a 429 with descriptor
                // "phone-login-code-rejected" still yields "phone-login-rate-limited".
                response.status == 429 || error == "slow_down" -> "phone-login-rate-limited"
                descriptor == "phone-login-code-rejected" -> "phone-login-code-rejected"
                descriptor == "phone-login-account-deleting" -> "phone-login-account-deleting"
                response.status == 503 -> "phone-login-unavailable"
                else -> "phone-login-signin-rejected"
            },
        )
    }

    override suspend fun logOut(challenge: ClientRegistration, refreshCredential: String) {
        // The response is discarded, so a failed or rejected logout is silent.
        execute { tokenRequestCoroutine(challenge, refreshCredential, true) }
    }

    override suspend fun refreshSession(challenge: ClientRegistration, refreshCredential: String): SessionEvent {
        return when (
            val response = execute { tokenRequestCoroutine(challenge, refreshCredential, false) }
        ) {
            null -> DeferredEvent
            else -> when (response.status) {
                // A 200 whose body fails parseTokens is deferred, not ended, because runCatching
                // swallows the exception.
                200 -> runCatching {
                    val tokenSet = parseTokens(response.body)
                    Refreshed(tokenSet)
                }.getOrDefault(DeferredEvent)

                else -> {
                    val json = HttpUtils.parseJsonObject(response.body)
                    val error = json?.let { payload ->
                        HttpUtils.getStringField(payload, "error")
                    }
                    val descriptor = json?.let { payload ->
                        HttpUtils.getStringField(payload, "codow_error")
                    }
                    when {
                        // Only 400 with invalid_grant (using the server descriptor or a default)
                        // and 404 end the session; a 401 or 500, for example, is deferred.
                        response.status == 400 && error == "invalid_grant" ->
                            Ended(
                                descriptor ?: "codow-session-invalid",
                            )
                        response.status == 404 ->
                            Ended("codow-session-endpoint-not-found")
                        else -> DeferredEvent
                    }
                }
            }
        }
    }

    // Any failure other than cancellation is reported as a missing response.
    private suspend fun execute(block: suspend () -> HttpResponseData): HttpResponseData? {
        // CancellationException extends IllegalStateException, so its catch must come first to let
        // coroutine cancellation propagate.
        return try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }

    private fun parseTokens(body: String): OidcTokenSet {
        val json = HttpUtils.parseJsonObject(body)
            ?: throw IllegalArgumentException("phone-login-invalid-response")
        val accessToken = HttpUtils.getStringField(json, "access_token")
        val refreshToken = HttpUtils.getStringField(json, "refresh_token")
        val expiresIn = (json.get("expires_in") as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.longOrNull
        // Any check failing, e.g. token_type "mac" or expires_in 86401, rejects the whole body;
        // "bearer" passes because case is ignored.
        if (!HttpUtils.isValidHeaderValue(
                accessToken,
                32,
            ) ||
            !HttpUtils.isValidHeaderValue(refreshToken, 24) ||
            !HttpUtils.getStringField(json, "token_type").equals(
                "Bearer",
                ignoreCase = true,
            ) ||
            expiresIn == null ||
            expiresIn !in 1..86_400
        ) {
            throw IllegalArgumentException("phone-login-invalid-response")
        }
        // One clock read serves as the base for both expiries, so they stay consistent with
        // issuedAt.
        val issuedAt = clock()
        val expiresAt = issuedAt.plusSeconds(expiresIn)
        // The refresh expiry is fixed locally at 90 days (7,776,000 seconds) after issue, whatever
        // the server says.
        val refreshExpiry = issuedAt.plusSeconds(90L * 24L * 60L * 60L)
        return OidcTokenSet(
            accessToken = accessToken!!,
            refreshToken = refreshToken!!,
            issuedAt = CryptoCodec.formatInstant(issuedAt),
            accessTokenExpiresAt = CryptoCodec.formatInstant(expiresAt),
            refreshTokenExpiresAt = CryptoCodec.formatInstant(refreshExpiry),
        )
    }
}

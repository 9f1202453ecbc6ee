package app.feedback

import account.BodyReader
import account.HttpTransport
import app.account.CryptoCodec
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Posts product feedback to the account API and maps every outcome to a FeedbackSubmissionResult;
 * only cancellation escapes as an exception.
 */
internal class ProductFeedbackClient(
    accountApiBaseUrl: String,
    private val httpClient: BodyReader,
) : FeedbackTransport {
    /**
     * Trailing slashes are dropped so that baseUrl + "/v1/..." never yields a double slash.
     */
    private val baseUrl = accountApiBaseUrl.trimEnd('/')

    init {
        // Throws IllegalArgumentException unless the URL is https (or http on this machine while the endpoints
        // setting points here, UrlValidator.isLoopbackHttp) with no query, fragment or '@',
        // so an appended path always stays part of the path.
        require(
            (baseUrl.startsWith("https://") || account.UrlValidator.isLoopbackHttp(java.net.URI(baseUrl))) &&
                !baseUrl.contains('?') &&
                !baseUrl.contains('#') &&
                !baseUrl.contains('@'),
        ) { "product-feedback-configuration-invalid" }
    }

    override suspend fun submit(
        request: ProductFeedbackSubmitRequest,
        token: String,
    ): FeedbackSubmissionResult {
        val envelope = request.envelope
        val body =
            buildJsonObject {
                put("schemaVersion", 1)
                put("requestId", request.requestId)
                put("kind", envelope.kind.wireValue)
                put("details", envelope.details)
                // Absent optional values are sent as explicit JSON null, so every key is always
                // present.
                put("replyEmail", envelope.replyEmail?.let(::JsonPrimitive) ?: JsonNull)
                put(
                    "client",
                    buildJsonObject {
                        put("platform", envelope.platform)
                        put("appVersion", envelope.appVersion)
                        put("supportIdentity", envelope.supportIdentity?.let(::JsonPrimitive) ?: JsonNull)
                    },
                )
            }
        return sendRequest(
            path = "/v1/account/product-feedback",
            body = body,
            requestId = request.requestId,
            allowNotFound = false,
            token = token,
        )
    }

    override suspend fun fetchResult(
        requestId: String,
        token: String,
    ): FeedbackSubmissionResult {
        // Malformed ids are rejected locally, without a network call.
        if (!UUID_V4_PATTERN.matches(requestId)) return rejected(FeedbackSubmissionStatus.INVALID)
        val body =
            buildJsonObject {
                put("schemaVersion", 1)
                put("requestId", requestId)
            }
        return sendRequest(
            path = "/v1/account/product-feedback/result",
            body = body,
            requestId = requestId,
            allowNotFound = true,
            token = token,
        )
    }

    private suspend fun sendRequest(
        path: String,
        body: JsonObject,
        requestId: String,
        allowNotFound: Boolean,
        token: String,
    ): FeedbackSubmissionResult {
        // Tokens outside the accepted length or containing control/space characters are treated as signed out.
        if (token.length !in 32..16_384 || token.any { it.code <= 0x20 || it.code == 0x7F }) {
            return rejected(FeedbackSubmissionStatus.SIGNED_OUT)
        }
        val encoded = body.toString()
        // The limit is counted in UTF-8 bytes, not characters.
        if (encoded.toByteArray(Charsets.UTF_8).size > 32_768) {
            return rejected(FeedbackSubmissionStatus.INVALID)
        }
        val response =
            try {
                HttpTransport(reader = httpClient).send(
                    url = baseUrl + path,
                    method = "POST",
                    body = encoded,
                    bearerToken = token,
                )
            }
            catch (error: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of becoming a retryable
                // UNKNOWN result.
                throw error
            }
            catch (error: Throwable) {
                // Connection-level failures mean the service cannot be reached; anything else may be retried.
                return if (
                    error is UnknownHostException ||
                    error is ConnectException ||
                    error is NoRouteToHostException ||
                    error is SSLHandshakeException ||
                    error is MalformedURLException
                ) {
                    FeedbackSubmissionResult(FeedbackSubmissionStatus.UNAVAILABLE, false)
                }
                else {
                    FeedbackSubmissionResult(FeedbackSubmissionStatus.UNKNOWN, true)
                }
            }
        // Responses over 16,384 UTF-8 bytes are not parsed and count as an unknown, retryable
        // outcome.
        if (response.body.toByteArray(Charsets.UTF_8).size > 16_384) {
            return FeedbackSubmissionResult(FeedbackSubmissionStatus.UNKNOWN, true)
        }
        if (response.status == 200) {
            // Any parse failure or extra, missing or mismatched top-level key leaves receipt as
            // Kotlin null, which ends up as UNKNOWN and retryable below.
            val receipt =
                runCatching { json.parseToJsonElement(response.body) as? JsonObject }
                    .getOrNull()
                    ?.takeIf { root ->
                        root.keys == setOf("schemaVersion", "receipt") && root.isSchemaVersionOne()
                    }
                    ?.let { it["receipt"] }
            // An explicit JSON null receipt means no record exists: NOT_FOUND for fetchResult,
            // UNKNOWN for submit.
            if (receipt is JsonNull) {
                if (allowNotFound) return FeedbackSubmissionResult(FeedbackSubmissionStatus.NOT_FOUND, true)
                return FeedbackSubmissionResult(FeedbackSubmissionStatus.UNKNOWN, true)
            }
            // A receipt is only trusted when it matches the request and carries a canonical timestamp.
            val parsed =
                (receipt as? JsonObject)
                    ?.takeIf { value ->
                        value.keys ==
                            setOf("schemaVersion", "requestId", "status", "retryable", "updatedAt") &&
                            value.isSchemaVersionOne()
                    }
                    ?.let { value ->
                        val id = value.stringField("requestId")
                        // Status names outside STATUS_BY_NAME give null and reject the receipt.
                        val status = value.stringField("status")?.let(STATUS_BY_NAME::get)
                        // Must be a JSON boolean; the string "true" is rejected.
                        val retryable =
                            (value["retryable"] as? JsonPrimitive)
                                ?.takeIf { primitive -> !primitive.isString }
                                ?.booleanOrNull
                        val updatedAt = value.stringField("updatedAt")
                        // Only a FAILED receipt may be marked retryable.
                        if (
                            id != requestId ||
                            status == null ||
                            retryable == null ||
                            (retryable && status != FeedbackSubmissionStatus.FAILED) ||
                            updatedAt == null
                        ) return@let null
                        // The timestamp must round-trip exactly through CryptoCodec.formatInstant,
                        // so any other valid ISO form is rejected.
                        runCatching { Instant.parse(updatedAt) }.getOrNull()
                            ?.takeIf { parsedInstant -> CryptoCodec.formatInstant(parsedInstant) == updatedAt }
                            ?: return@let null
                        // A request still sending is reported as UNKNOWN and not retryable, rather
                        // than as a result in its own right.
                        if (status == FeedbackSubmissionStatus.SENDING) {
                            FeedbackSubmissionResult(FeedbackSubmissionStatus.UNKNOWN, false)
                        }
                        else {
                            FeedbackSubmissionResult(status, retryable)
                        }
                    } ?: return FeedbackSubmissionResult(FeedbackSubmissionStatus.UNKNOWN, true)
            return parsed
        }
        if (response.status == 401) return FeedbackSubmissionResult(FeedbackSubmissionStatus.SIGNED_OUT, false)
        // 404 means the endpoint itself is unavailable; a missing record arrives as a 200 with a
        // null receipt.
        if (response.status == 404) return FeedbackSubmissionResult(FeedbackSubmissionStatus.UNAVAILABLE, false)
        // Any wrong shape makes a cast throw inside runCatching, leaving errorCode null and
        // falling through to status-based mapping.
        val errorCode =
            runCatching {
                val root = json.parseToJsonElement(response.body) as JsonObject
                if (!root.isSchemaVersionOne()) return@runCatching null
                ((root["error"] as JsonObject)["code"] as JsonPrimitive)
                    .takeIf { primitive -> primitive.isString }
                    ?.contentOrNull
                    ?.takeIf { value -> ERROR_CODE_PATTERN.matches(value) }
            }.getOrNull()
        return when (errorCode) {
            "product-feedback-capacity",
            "product-feedback-storage-unavailable",
            "product-feedback-unavailable",
            -> {
                FeedbackSubmissionResult(FeedbackSubmissionStatus.UNAVAILABLE, false)
            }
            "product-feedback-busy",
            "product-feedback-rate-limited",
            -> {
                FeedbackSubmissionResult(FeedbackSubmissionStatus.LIMITED, true)
            }
            "product-feedback-request-conflict" -> {
                FeedbackSubmissionResult(FeedbackSubmissionStatus.CONFLICT, false)
            }
            "invalid-product-feedback-request" -> {
                FeedbackSubmissionResult(FeedbackSubmissionStatus.INVALID, false)
            }
            else ->
                when {
                    // Unrecognised codes: 429 is LIMITED and retryable, 5xx is UNKNOWN and
                    // retryable, anything else is INVALID.
                    response.status == 429 -> FeedbackSubmissionResult(FeedbackSubmissionStatus.LIMITED, true)
                    response.status >= 500 -> FeedbackSubmissionResult(FeedbackSubmissionStatus.UNKNOWN, true)
                    else -> FeedbackSubmissionResult(FeedbackSubmissionStatus.INVALID, false)
                }
        }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = false }
        val STATUS_BY_NAME =
            mapOf(
                "accepted" to FeedbackSubmissionStatus.ACCEPTED,
                "sending" to FeedbackSubmissionStatus.SENDING,
                "failed" to FeedbackSubmissionStatus.FAILED,
                "unknown" to FeedbackSubmissionStatus.UNKNOWN,
            )
        /**
         * One lowercase letter or digit, then up to 79 more including '-', so 1 to 80 characters.
         */
        val ERROR_CODE_PATTERN = Regex("^[a-z0-9][a-z0-9-]{0,79}$")

        /**
         * Rejections decided locally are never retryable.
         */
        fun rejected(status: FeedbackSubmissionStatus): FeedbackSubmissionResult =
            FeedbackSubmissionResult(status, false)

        /**
         * Only a numeric 1 qualifies; the string "1" does not.
         */
        fun JsonObject.isSchemaVersionOne(): Boolean =
            (this["schemaVersion"] as? JsonPrimitive)
                ?.takeIf { primitive -> !primitive.isString }
                ?.intOrNull == 1

        /**
         * Returns null for numbers, booleans or JSON null; nothing is coerced to text.
         */
        fun JsonObject.stringField(key: String): String? =
            (this[key] as? JsonPrimitive)
                ?.takeIf { primitive -> primitive.isString }
                ?.content
    }
}

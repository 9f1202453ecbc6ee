/*
 * Calls a commerce backend for two mobile payment providers, offering capability lookups, order
 * confirmation and purchase preparation through PaymentApi. Each public method checks its
 * arguments, calls sendRequest with a path and HTTP method, then checks the returned JSON
 * strictly: required keys, schema version, exact provider strings and the echoed product id. Any
 * mismatch fails with a fixed error code. sendRequest gets a token from engine on every call and
 * runs the HTTP call on the IO dispatcher through the session manager's retry. It then turns an
 * unexpected status and the error payload's code into one of those error codes.
 */
package app.commerce

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Every request shares the constructor's collaborators. The default session manager is built with
 * a lambda that calls engine and an empty second lambda.
 */
class PaymentGateway internal constructor(
    private val configuration: ProductCode,
    private val engine: suspend () -> String,
    private val mutex: ConnectionOpener = ConnectionOpener(),
    private val session: SessionTokenManager = SessionTokenManager({ engine() }, {}),
) : PaymentApi {

    // UseCase: check whether configured payment channels are available for this account.
    // Inputs: account provider capability response. Outputs: capability booleans/lists.
    override suspend fun getAlipayCapabilities(): Boolean {
        val capabilities = sendRequest("/v1/mobile-payments/alipay-app-pay/capabilities/me", "GET")
        PaymentValidator.requireKeys(capabilities, "invalid-payment-capabilities-response", setOf("schemaVersion", "providers"))
        PaymentValidator.requireSchemaVersion(capabilities, "invalid-payment-capabilities-response")
        val providers = capabilities["providers"] as? JsonArray ?: PaymentValidator.fail("invalid-payment-capabilities-response")
        // At most one provider is allowed. An empty array returns false, and ["alipay-app-pay"]
        // returns true.
        if (providers.size > 1) PaymentValidator.fail("invalid-payment-capabilities-response")
        // Every entry must be the exact string "alipay-app-pay". A number or a nested object fails
        // here too.
        providers.forEach { value ->
            if ((value as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull != "alipay-app-pay") PaymentValidator.fail("invalid-payment-capabilities-response")
        }
        return providers.size == 1
    }

    override suspend fun getWechatCapabilities(): Set<String> {
        val capabilities = sendRequest("/v1/mobile-payments/capabilities/me", "GET")
        PaymentValidator.requireKeys(capabilities, "invalid-payment-capabilities-response", setOf("schemaVersion", "providers"))
        PaymentValidator.requireSchemaVersion(capabilities, "invalid-payment-capabilities-response")
        val providers = capabilities["providers"] as? JsonArray ?: PaymentValidator.fail("invalid-payment-capabilities-response")
        // Up to two providers are allowed, because only two values are accepted and duplicates are
        // rejected below.
        if (providers.size > 2) PaymentValidator.fail("invalid-payment-capabilities-response")
        // Each entry must be a JSON string. A non-string entry fails inside map, before the
        // duplicate check.
        val values = providers.map { value -> (value as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull ?: PaymentValidator.fail("invalid-payment-capabilities-response") }
        // ["wechat-app-pay","wechat-app-pay"] fails here. ["apple-app-store","wechat-app-pay"]
        // passes and returns both values.
        if (values.toSet().size != values.size) PaymentValidator.fail("invalid-payment-capabilities-response")
        values.forEach {
            if (it !in setOf("wechat-app-pay", "apple-app-store")) {
                PaymentValidator.fail("invalid-payment-capabilities-response")
            }
        }
        return values.toSet()
    }

    override suspend fun confirmWechatOrder(orderId: String): ConfirmationStatus {
        // orderId is matched against tokenPattern before it is put into the URL path, so a failing
        // value never reaches a request.
        if (!PaymentValidator.tokenPattern.matches(orderId)) PaymentValidator.fail("invalid-payment-order-id")
        val response = sendRequest("/v1/mobile-payments/wechat-app-pay/orders/$orderId/confirm", "POST", "{}")
        PaymentValidator.requireKeys(response, "invalid-payment-confirmation-response", setOf("schemaVersion", "confirmation"))
        PaymentValidator.requireSchemaVersion(response, "invalid-payment-confirmation-response")
        // Only "active" and "pending" are mapped. Any other confirmation value fails instead of
        // producing a status.
        return when (PaymentValidator.getString(response, "confirmation")) {
            "active" -> ConfirmationStatus.ACTIVE
            "pending" -> ConfirmationStatus.PENDING
            else -> PaymentValidator.fail("invalid-payment-confirmation-response")
        }
    }

    override suspend fun confirmAlipayOrder(orderId: String): ConfirmationStatus {
        if (!PaymentValidator.tokenPattern.matches(orderId)) PaymentValidator.fail("invalid-payment-order-id")
        val response = sendRequest("/v1/mobile-payments/alipay-app-pay/orders/$orderId/confirm", "POST", "{}")
        PaymentValidator.requireKeys(response, "invalid-payment-confirmation-response", setOf("schemaVersion", "confirmation"))
        PaymentValidator.requireSchemaVersion(response, "invalid-payment-confirmation-response")
        return when (PaymentValidator.getString(response, "confirmation")) {
            "active" -> ConfirmationStatus.ACTIVE
            "pending" -> ConfirmationStatus.PENDING
            else -> PaymentValidator.fail("invalid-payment-confirmation-response")
        }
    }

    override suspend fun prepareWechatPayment(productId: String, idempotencyKey: String): PreparedPurchase {
        if (!PaymentValidator.idPattern.matches(productId)) PaymentValidator.fail("invalid-payment-product-id")
        // The key goes in the Idempotency-Key header, so it is checked against asciiTokenPattern
        // first.
        if (!PaymentValidator.asciiTokenPattern.matches(idempotencyKey)) PaymentValidator.fail("invalid-payment-idempotency-key")
        val body = buildJsonObject {
            put("providerProductId", productId)
        }.toString()
        // A successful prepare must answer 201. A 200 is treated as a failure by sendRequest.
        val response = sendRequest("/v1/mobile-payments/wechat-app-pay/prepare", "POST", body, mapOf("Idempotency-Key" to idempotencyKey), 201)
        PaymentValidator.requireKeys(response, "invalid-wechat-prepare-response", setOf("schemaVersion", "purchase"))
        PaymentValidator.requireSchemaVersion(response, "invalid-wechat-prepare-response")
        val purchase = response["purchase"] as? JsonObject ?: PaymentValidator.fail("invalid-wechat-prepare-response")
        PaymentValidator.requireKeys(purchase, "invalid-wechat-prepare-response", setOf("provider", "orderId", "providerProductId", "launch"))
        if (PaymentValidator.getString(purchase, "provider") != "wechat-app-pay") PaymentValidator.fail("invalid-wechat-prepare-response")
        val orderId = PaymentValidator.getString(purchase, "orderId")
        val resultProductId = PaymentValidator.getString(purchase, "providerProductId")
        // The server must echo the requested product id. orderId must pass tokenPattern so that
        // confirmWechatOrder will later accept it.
        if (!PaymentValidator.tokenPattern.matches(orderId) || resultProductId != productId) {
            PaymentValidator.fail("invalid-wechat-prepare-response")
        }
        val launch = purchase["launch"] as? JsonObject ?: PaymentValidator.fail("invalid-wechat-prepare-response")
        PaymentValidator.requireKeys(launch, 
            "invalid-wechat-prepare-response",
            setOf("appId", "partnerId", "prepayId", "packageValue", "nonceStr", "timeStamp", "sign"),
        )
        // runCatching turns any exception from getString or from the launch request's constructor
        // into the prepare error code.
        val launchRequest = runCatching {
            WeChatAppPayLaunchRequest(
                orderId = orderId,
                appId = PaymentValidator.getString(launch, "appId"),
                partnerId = PaymentValidator.getString(launch, "partnerId"),
                prepayId = PaymentValidator.getString(launch, "prepayId"),
                packageValue = PaymentValidator.getString(launch, "packageValue"),
                nonceStr = PaymentValidator.getString(launch, "nonceStr"),
                timeStamp = PaymentValidator.getString(launch, "timeStamp"),
                sign = PaymentValidator.getString(launch, "sign"),
            )
        }.getOrElse {
            PaymentValidator.fail("invalid-wechat-prepare-response")
        }
        // resultProductId equals productId at this point, because the check above enforces it.
        return PreparedPurchase(resultProductId, launchRequest)
    }

    override suspend fun prepareAlipayPayment(productId: String, idempotencyKey: String): AlipayPreparedPurchase {
        // Both argument checks share one error code, unlike the WeChat path, which reports product
        // id and key separately.
        val invalidPrepareRequest = !PaymentValidator.idPattern.matches(productId) || !PaymentValidator.asciiTokenPattern.matches(idempotencyKey)
        if (invalidPrepareRequest) PaymentValidator.fail("invalid-payment-prepare-request")
        val body = JsonObject(mapOf("providerProductId" to JsonPrimitive(productId))).toString()
        val response = sendRequest("/v1/mobile-payments/alipay-app-pay/prepare", "POST", body, mapOf("Idempotency-Key" to idempotencyKey), 201)
        PaymentValidator.requireKeys(response, "invalid-alipay-prepare-response", setOf("schemaVersion", "purchase"))
        PaymentValidator.requireSchemaVersion(response, "invalid-alipay-prepare-response")
        val purchase = response["purchase"] as? JsonObject ?: PaymentValidator.fail("invalid-alipay-prepare-response")
        PaymentValidator.requireKeys(purchase, "invalid-alipay-prepare-response", setOf("provider", "orderId", "providerProductId", "orderString", "expiresAt"))
        // The provider and the echoed product id are checked together. Either mismatch gives the
        // same error code.
        if (PaymentValidator.getString(purchase, "provider") != "alipay-app-pay" || PaymentValidator.getString(purchase, "providerProductId") != productId) PaymentValidator.fail("invalid-alipay-prepare-response")
        // expiresAt from the response becomes the launch request's timestamp. Extraction failures
        // become the prepare error code.
        val launch = runCatching {
            AlipayAppLaunchRequest(
                orderId = PaymentValidator.getString(purchase, "orderId"),
                orderString = PaymentValidator.getString(purchase, "orderString"),
                timestamp = PaymentValidator.getString(purchase, "expiresAt"),
            )
        }.getOrElse {
            PaymentValidator.fail("invalid-alipay-prepare-response")
        }
        return AlipayPreparedPurchase(productId, launch)
    }

    private suspend fun sendRequest(
        path: String,
        method: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        expected: Int = 200,
    ): JsonObject {
        // A token is fetched on every request and checked before any network work, so a bad token
        // fails with no HTTP call.
        val token = engine()
        // Tokens must be 24..8192 characters long and pass the token check.
        if (token.length !in 24..8192 || !PaymentValidator.isPrintableAscii(token)) PaymentValidator.fail("invalid-commerce-token")
        // The session manager gets the token plus accessors for status and body to drive its
        // retry. The block runs on Dispatchers.IO, which keeps the blocking call off the caller's
        // dispatcher.
        val response = session.executeWithRetry(token, { it.statusCode }, { it.body }) { sessionToken ->
            withContext(Dispatchers.IO) {
                // The full URL is the configured code followed by the request path.
                CommerceHttpCall(sessionToken, headers, mutex, "${configuration.code}$path", method, body).execute()
            }
        }
        val status = response.statusCode
        val responseBody = response.body
        // Any status other than the expected one starts the error mapping below. Every branch of
        // it ends in a failure.
        if (status != expected) {
            // Error code from a bounded, well-formed error payload; null when absent or malformed.
            val errorCode = if (responseBody.toByteArray(Charsets.UTF_8).size <= 4096) {
                runCatching {
                    // A body that parses but is not an object gives a null code. A parse failure
                    // or a failed key or schema check becomes null through getOrNull.
                    val json = Json.parseToJsonElement(responseBody) as? JsonObject ?: return@runCatching null
                    PaymentValidator.requireKeys(json, "invalid-payment-error", setOf("schemaVersion", "error"))
                    PaymentValidator.requireSchemaVersion(json, "invalid-payment-error")
                    val error = json["error"] as? JsonObject ?: return@runCatching null
                    PaymentValidator.requireKeys(error, "invalid-payment-error", setOf("code", "message"))
                    val code = PaymentValidator.getString(error, "code")
                    // The code is kept only when the message is 1 to 256 characters long. An empty
                    // message makes errorCode null.
                    code.takeIf { PaymentValidator.getString(error, "message").length in 1..256 }
                }.getOrNull()
            } else {
                null
            }
            // On the trial paths, a code found in unavailableCodes is failed with as it is, before
            // any status mapping.
            if ((path == "/v1/mobile-payments/wechat-app-pay/trial" || path == "/v1/mobile-payments/alipay-app-pay/trial") && errorCode != null) {
                errorCode.takeIf { it in PaymentValidator.unavailableCodes }?.let { PaymentValidator.fail(it) }
            }
            if (method == "POST" && path == "/v1/mobile-payments/wechat-app-pay/prepare") {
                // For WeChat prepare, these status and code pairs mean no purchase began. For
                // example, 409 with "product-unavailable" fails as "wechat-prepare-not-started".
                val notStarted = when (status) {
                    403 -> errorCode == "purchase-not-open"
                    409 -> errorCode == "product-unavailable" || errorCode == "payment-product-policy-unavailable"
                    503 -> errorCode == "payment-provider-unavailable"
                    else -> false
                }
                if (notStarted) PaymentValidator.fail("wechat-prepare-not-started")
            }
            // Only 409 gets past this switch. Every other status fails with a status-based code,
            // whatever errorCode holds.
            when (status) {
                401 -> PaymentValidator.fail("commerce-auth-required")
                404 -> PaymentValidator.fail("payment-channel-unavailable")
                409 -> Unit
                429 -> PaymentValidator.fail("commerce-rate-limited")
                else -> PaymentValidator.fail("payment-http-failed")
            }
            // A 409 with "purchase-in-progress" on either prepare path keeps that code, so the
            // caller can tell it from other conflicts.
            if (method == "POST" &&
                (path == "/v1/mobile-payments/wechat-app-pay/prepare" || path == "/v1/mobile-payments/alipay-app-pay/prepare") &&
                errorCode == "purchase-in-progress"
            ) {
                PaymentValidator.fail("purchase-in-progress")
            }
            // The prefix match covers both the prepare and the confirm POSTs of either provider.
            // An order-closed 409 from any of them is reported as such.
            if (method == "POST" &&
                (path.startsWith("/v1/mobile-payments/wechat-app-pay/") || path.startsWith("/v1/mobile-payments/alipay-app-pay/")) &&
                errorCode == "payment-order-closed"
            ) {
                PaymentValidator.fail("payment-order-closed")
            }
            // Any remaining 409, including one with a null errorCode, falls through to this
            // generic conflict code.
            PaymentValidator.fail("payment-conflict")
        }
        // A success body must parse to a JSON object. An array, a bare value or malformed text
        // fails as "invalid-payment-response".
        return runCatching { Json.parseToJsonElement(responseBody) as? JsonObject }.getOrNull()
            ?: PaymentValidator.fail("invalid-payment-response")
    }
}

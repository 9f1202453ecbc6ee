/*
 * Fetches a user's subscriptions and purchase eligibility from the commerce backend and checks
 * them strictly before building a MobileSubscriptionSnapshot. fetchSubscriptionStatus reads one
 * token and checks its shape. It then posts to the status path and afterwards to the eligibility
 * path through checkout, which retries via the session manager and turns HTTP failures into
 * exceptions. Both bodies pass through SubscriptionResponseParser for the schema envelope, then
 * each object must hold an exact key set and allowed values. Any deviation throws
 * InvalidReferralCodeException instead of returning partial data.
 */
package app.commerce

import app.commerce.SubscriptionResponseParser.readBoolean
import app.commerce.SubscriptionResponseParser.readString
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

internal class SubscriptionRepository(
    private val configuration: CommerceConfiguration,
    private val tokenProvider: suspend () -> String,
    private val session: SessionTokenManager,
) {
    /**
     * Delegates unchanged to checkout, so both status requests go through the same retry, status
     * and size handling.
     */
    suspend fun postRequest(path: String, token: String): String = checkout(path, token)

    /** The POST of one subscription request, called checkout by its first-commit frame (CheckoutContinuation). */
    suspend fun checkout(path: String, token: String): String {
        // The request block receives currentToken from the session manager, and both it and the
        // token originally passed in are handed to Http.postStatusResponse along with the app id
        // and platform.
        val response = session.executeWithRetry(token, { it.statusCode }, { it.body }) { currentToken ->
            Http.postStatusResponse(
                "${configuration.baseUrl}$path",
                mapOf(
                    "appId" to configuration.appId,
                    "platform" to configuration.platform,
                ),
                currentToken,
                token
            )
        }
        // 429 is tested first because it also lies outside 200..299 and would otherwise get the
        // generic failure code.
        if (response.statusCode == 429) throw InvalidReferralCodeException("commerce-rate-limited")
        if (response.statusCode !in 200..299) {
            throw InvalidReferralCodeException("commerce-http-failed")
        }
        // The limit counts UTF-8 bytes, not characters: 524288 bytes, so a body of 200000
        // three-byte characters (600000 bytes) is rejected.
        if (response.body.toByteArray(Charsets.UTF_8).size > 512 * 1024) {
            SubscriptionResponseParser.throwInvalidResponse()
        }
        return response.body
    }

    /**
     * Both requests run in sequence with the same token, and the eligibility request is sent only
     * after every status entry has passed validation.
     */
    suspend fun fetchSubscriptionStatus(): MobileSubscriptionSnapshot {
        val token = tokenProvider()
        // Token must be 24..8192 printable, non-space ASCII characters.
        if (!token.matches(Regex("^[\\x21-\\x7e]{24,8192}$"))) {
            SubscriptionResponseParser.throwInvalidResponse()
        }

        // The body must be an envelope whose only other key is "subscriptions".
        val statusBody = postRequest("/v1/subscriptions/all-channels/me", token)
        val statusRoot = SubscriptionResponseParser.parseSchemaResponse(statusBody, "subscriptions")
        val entries = statusRoot["subscriptions"] as? JsonArray
            ?: SubscriptionResponseParser.throwInvalidResponse()
        // At most 256 entries are accepted, so 257 rejects the whole response.
        if (entries.size > 256) SubscriptionResponseParser.throwInvalidResponse()
        val subscriptions = entries.map { item ->
            val root = item as? JsonObject ?: SubscriptionResponseParser.throwInvalidResponse()
            // The key set must match exactly, so a missing or extra key fails, and nullable fields
            // must still be present as explicit JSON null.
            if (root.keys != setOf(
                    "provider",
                    "providerProductId",
                    "state",
                    "autoRenewEnabled",
                    "nextProviderProductId",
                    "validUntil",
                    "introductoryTrial",
                    "trialUsed",
                )
            ) {
                SubscriptionResponseParser.throwInvalidResponse()
            }
            val provider = root.readString("provider")
            val providerProductId = root.readString("providerProductId")
            val status = root.readString("state")
            // Only an explicit JSON null yields null here; any other non-string value makes
            // readString throw.
            val nextProviderProductId = if (root["nextProviderProductId"] is JsonNull) {
                null
            } else {
                root.readString("nextProviderProductId")
            }
            val validUntil = root.readString("validUntil")
            val introductoryTrial = root.readBoolean("introductoryTrial")
            val trialUsed = root.readBoolean("trialUsed")
            // validUntil must be a canonical ISO instant with millisecond precision.
            if (
                provider !in setOf("apple-app-store", "wechat-app-pay", "alipay-app-pay", "google-play") ||
                !providerProductId.matches(productIdPattern) ||
                status !in setOf("active", "grace", "billing-retry", "expired", "revoked") ||
                (nextProviderProductId != null && !nextProviderProductId.matches(productIdPattern)) ||
                (introductoryTrial && !trialUsed) ||
                !runCatching {
                    // appendInstant(3) always prints three fractional digits, so the round trip
                    // accepts only that form; for example ".5Z" is rejected because it is
                    // re-emitted as ".500Z". A parse failure counts as false.
                    isoInstantFormatter.format(Instant.parse(validUntil)) == validUntil
                }.getOrDefault(false)
            ) {
                SubscriptionResponseParser.throwInvalidResponse()
            }
            MobileSubscription(
                provider = provider,
                providerProductId = providerProductId,
                state = status,
                autoRenewEnabled = if (root["autoRenewEnabled"] is JsonNull) {
                    null
                } else {
                    root.readBoolean("autoRenewEnabled")
                },
                nextProviderProductId = nextProviderProductId,
                validUntil = validUntil,
                introductoryTrial = introductoryTrial,
                trialUsed = trialUsed,
            )
        }
        val eligibilityBody = postRequest("/v1/subscriptions/eligibility/me", token)
        val eligibilityRoot = SubscriptionResponseParser.parseSchemaResponse(eligibilityBody, "eligibility")
        val eligibilityItem = eligibilityRoot["eligibility"] as? JsonObject
            ?: SubscriptionResponseParser.throwInvalidResponse()
        // reason must be present even when it is null, because the key set is compared exactly.
        if (eligibilityItem.keys != setOf("canStartPurchase", "reason", "accountTrialAvailable")) {
            SubscriptionResponseParser.throwInvalidResponse()
        }
        val reason = if (eligibilityItem["reason"] is JsonNull) {
            null
        } else {
            eligibilityItem.readString("reason")
        }
        val canStartPurchase = eligibilityItem.readBoolean("canStartPurchase")
        // canStartPurchase must be true exactly when reason is null; for example
        // "membership-active" with canStartPurchase true is rejected.
        if (
            reason !in setOf(
                null,
                "membership-active",
                "renewal-still-enabled",
                "renewal-state-unconfirmed",
            ) ||
            canStartPurchase != (reason == null)
        ) {
            SubscriptionResponseParser.throwInvalidResponse()
        }
        // accountTrialAvailable is read only here, so a non-boolean value throws while the
        // snapshot is being built.
        return MobileSubscriptionSnapshot(
            subscriptions = subscriptions,
            eligibility = MobileSubscriptionEligibility(
                canStartPurchase = canStartPurchase,
                accountTrialAvailable = eligibilityItem.readBoolean("accountTrialAvailable"),
                reason = reason,
            ),
        )
    }

    private companion object {
        /**
         * A product ID is 1 to 192 printable, non-space ASCII characters.
         */
        val productIdPattern = Regex("^[\\x21-\\x7e]{1,192}$")
        val isoInstantFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
            .appendInstant(3)
            .toFormatter()
    }
}

/*
 * Validates host-binding JSON and builds the redemption request map. Offers are accepted only as
 * objects with an exact key set, and string fields are read through requireString. Every rejection
 * goes through fail, which throws InvalidAccountDataException carrying an error code.
 * buildRedemptionMap checks a redemption payload against the shared identifier patterns and a
 * strict timestamp window, then nests the payload, the controller's identity map and the signature
 * fields.
 */
package app.account

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object HostBindingSupport {
    /**
     * A prefix plus 8 to 80 letters, digits, underscores or hyphens; the anchors reject any
     * surrounding text.
     */
    private val accountIdPattern = Regex("^account_[A-Za-z0-9_-]{8,80}$")
    internal val deviceIdPattern = Regex("^device_[A-Za-z0-9_-]{8,80}$")
    internal val bindingCodePattern = Regex("^binding_[A-Za-z0-9_-]{16,96}$")
    /**
     * Exactly nine ASCII digits, for example 012345678.
     */
    internal val pairingCodePattern = Regex("^[0-9]{9}$")

    @Throws(InvalidAccountDataException::class)
    fun validateOffer(value: JsonElement, keys: Set<String>): JsonObject {
        val offer = value as? JsonObject ?: fail("invalid-host-binding-offer")

        // Key sets compare as sets, so a missing key and an extra key both fail, while key order
        // does not matter.
        if (offer.keys != keys) fail("invalid-host-binding-offer")

        return offer
    }

    @Throws(InvalidAccountDataException::class)
    fun fail(message: String): Nothing {
        throw InvalidAccountDataException(message)
    }

    // Accepts the timestamp only when formatting it again yields the same text.
    internal fun parseInstantStrict(str: String): Instant? = runCatching {
        Instant.parse(str)
    }.getOrNull()?.takeIf { CryptoCodec.formatInstant(it) == str }

    /**
     * Writes every public identity field under the same names, with roles as a JSON array of
     * strings.
     */
    fun identityToOfferMap(value: AccountPublicDeviceIdentity): JsonObject {
        return buildJsonObject {
            put("schemaVersion", value.schemaVersion)

            put("deviceId", value.deviceId)

            put("displayName", value.displayName)

            put("platform", value.platform)

            put("appVersion", value.appVersion)

            put(
                "roles",
                JsonArray(value.roles.map { JsonPrimitive(it) })
            )

            put("publicKeyAlgorithm", value.publicKeyAlgorithm)

            put("publicKeySpkiBase64", value.publicKeySpkiBase64)

            put(
                "publicKeyFingerprintSha256",
                value.publicKeyFingerprintSha256
            )

            put("createdAt", value.createdAt)

            put("updatedAt", value.updatedAt)
        }
    }

    @Throws(InvalidAccountDataException::class)
    fun buildRedemptionMap(
        payload: HostBindingRedemptionPayload,
        controllerIdentity: AccountPublicDeviceIdentity,
        base64: String?
    ): JsonObject {
        val controllerDeviceId = payload.controllerDeviceId
        val hostDeviceId = payload.hostDeviceId
        val accountId = payload.accountId
        val bindingCode = payload.bindingCode
        val bindingId = payload.bindingId
        val service = payload.service
        val requestedAt = payload.requestedAt
        // Null when the text does not parse or is not in canonical form; the check below treats
        // null as invalid.
        val requestedInstant = parseInstantStrict(requestedAt)
        val expiresAt = payload.expiresAt
        val expiresInstant = parseInstantStrict(expiresAt)

        // The redemption must be well formed, belong to the controller and be valid for at most five minutes.
        if (service != "codow-host-binding-redemption" || !bindingCodePattern.matches(bindingId) || !pairingCodePattern.matches(bindingCode) || !accountIdPattern.matches(accountId) || !deviceIdPattern.matches(hostDeviceId) || controllerDeviceId != controllerIdentity.deviceId || requestedInstant == null || expiresInstant == null || expiresInstant <= requestedInstant || expiresInstant.toEpochMilli() - requestedInstant.toEpochMilli() > 300000L)
            // Worked window: an expiry 300000 ms after the request passes, while 300001 ms, an
            // equal time or an earlier expiry all fail.
            fail("invalid-host-binding-redemption")

        return buildJsonObject {
            put("payload", buildJsonObject {
                put("schemaVersion", 1)
                put("service", service)
                put("bindingId", bindingId)
                put("bindingCode", bindingCode)
                put("accountId", accountId)
                put("hostDeviceId", hostDeviceId)
                put("controllerDeviceId", controllerDeviceId)
                put("requestedAt", requestedAt)
                put("expiresAt", expiresAt)
            })
            // Built with identityToOfferMap, so the controller identity has the same field layout
            // as an identity in an offer.
            put("controllerIdentity", identityToOfferMap(controllerIdentity))
            put("signatureAlgorithm", "ed25519")
            // With null, the map has no signatureBase64 key at all, rather than a JSON null.
            if (base64 != null) {
                put("signatureBase64", base64)
            }
        }
    }

    public fun requireString(value: JsonObject, key: String): String {
        // Only a JSON string primitive passes; numbers, booleans, null, arrays, objects or an
        // absent key all fail with the offer error code.
        return (value[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            ?: fail("invalid-host-binding-offer")
    }
}

package app.task

import app.accountidentity.IdentityRepository
import app.evlabex.AccessChallenge
import app.evlabex.AccessGrant
import app.evlabex.SignalTransport
import app.evlabex.accountIdPattern
import app.evlabex.devicePattern
import app.evlabex.parseInstant
import app.evlabex.parseJsonOrThrow
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * One device access exchange: fetch a challenge for the device, sign it with the device identity
 * and trade the signature for an access grant. Failures throw IllegalArgumentException with a
 * "public-device-access-…" code; DeviceAccessClient retries the challenge codes once.
 */
class AccessTokenRequest(
    private val baseUrl: String,
    private val deviceId: String,
    private val identity: IdentityRepository,
    private val transport: SignalTransport,
    private val clock: () -> Instant,
) {
    suspend fun send(): AccessGrant {
        // Only the device whose key signs may ask for its grant.
        require(identity.currentDeviceIdentity().deviceId == deviceId) { "public-device-access-device-unavailable" }
        val challenge = requestChallenge()
        val body = buildJsonObject {
            put("schemaVersion", 1)
            put("challenge", challenge.value)
            put("signatureAlgorithm", "ed25519")
            put("signatureBase64", identity.loadRecordFor(challenge.value))
        }.toString()
        val response = transport.sendRequest("POST", url("/v1/device-access/tokens"), "", body, 10_000)
        requireStatus(response.status)
        val root = response.body.parseJsonOrThrow("invalid-public-device-access-response")
        val grantObject = root["grant"] as? JsonObject
        require(root.keys == setOf("schemaVersion", "grant") && root.version() == 1 && grantObject != null) {
            "invalid-public-device-access-response"
        }
        val grant = AccessGrant(
            accountId = grantObject.text("accountId"),
            deviceId = grantObject.text("deviceId"),
            accessToken = grantObject.text("accessToken"),
            expiresAt = grantObject.text("expiresAt"),
        )
        // The grant must be for the challenged account and device, and still valid.
        val expiresAt = parseInstant(grant.expiresAt)
        require(
            grant.accountId == challenge.accountId && grant.deviceId == deviceId &&
                grant.accessToken.isNotEmpty() && expiresAt != null && expiresAt.isAfter(clock())
        ) { "invalid-public-device-access-response" }
        return grant
    }

    private suspend fun requestChallenge(): AccessChallenge {
        val body = buildJsonObject {
            put("schemaVersion", 1)
            put("deviceId", deviceId)
        }.toString()
        val response = transport.sendRequest("POST", url("/v1/device-access/challenges"), "", body, 10_000)
        requireStatus(response.status)
        val root = runCatching { response.body.parseJsonOrThrow("public-device-access-challenge-unavailable") }
            .getOrElse { throw IllegalArgumentException("public-device-access-challenge-unavailable", it) }
        val value = root["challenge"] as? JsonObject
        require(root.keys == setOf("schemaVersion", "challenge") && root.version() == 1 && value != null) {
            "public-device-access-challenge-unavailable"
        }
        val accountId = value.textOrNull("accountId")
        val challengedDevice = value.textOrNull("deviceId")
        val expiresAt = value.textOrNull("expiresAt")?.let(::parseInstant)
        // A challenge for another device, or one already expired, is not signed.
        require(challengedDevice == deviceId && accountId != null && accountIdPattern.matches(accountId)) {
            "public-device-access-challenge-mismatch"
        }
        require(expiresAt != null && expiresAt.isAfter(clock())) { "public-device-access-challenge-unavailable" }
        return AccessChallenge(value, accountId, challengedDevice)
    }

    private fun requireStatus(status: Int) {
        require(status == 200) { "public-device-access-http-$status" }
    }

    private fun url(path: String): String {
        require(devicePattern.matches(deviceId)) { "public-device-access-device-unavailable" }
        return baseUrl.trimEnd('/') + path
    }

    private fun JsonObject.version(): Int? = this["schemaVersion"]?.jsonPrimitive?.intOrNull

    private fun JsonObject.textOrNull(name: String): String? =
        (this[name] as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun JsonObject.text(name: String): String =
        textOrNull(name) ?: throw IllegalArgumentException("invalid-public-device-access-response")
}

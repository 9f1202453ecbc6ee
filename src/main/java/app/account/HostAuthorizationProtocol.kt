/*
 * Validates an account host authorization request and serializes it into a JSON offer. It then
 * validates the resolution that comes back against that same request. buildRequest checks ids,
 * names, the controller's roles and Ed25519 key, the capability list and the time window.
 * parseResolution accepts a pending state, a decided rejection, or a decided allow whose session
 * grant must match the request field by field. Both take the current instant from the caller, and
 * each rejection throws IllegalArgumentException with a fixed code as its message.
 */
package app.account

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal object HostAuthorizationProtocol {
    /**
     * Each id is a fixed prefix plus 8 to 80 URL-safe characters.
     */
    private val authRequestIdPattern = Regex("^authreq_[A-Za-z0-9_-]{8,80}$")
    private val accountIdPattern = Regex("^account_[A-Za-z0-9_-]{8,80}$")
    private val deviceIdPattern = Regex("^device_[A-Za-z0-9_-]{8,80}$")
    private val authDecisionIdPattern = Regex("^authdecision_[A-Za-z0-9_-]{8,80}$")
    private val accountGrantIdPattern = Regex("^accountgrant_[A-Za-z0-9_-]{8,80}$")
    /**
     * Forty-three URL-safe characters is the unpadded Base64url length of a 32-byte SHA-256
     * digest, which is the form the fingerprint is compared in.
     */
    private val base64UrlKeyPattern = Regex("^[A-Za-z0-9_-]{43}$")
    private val platforms = setOf("windows", "macos", "linux", "unknown", "android", "ios", "harmonyos")
    /**
     * A reject decision must carry no capabilities, and a view-only decision must carry exactly
     * visual.view.
     */
    private val decisionKinds = setOf("allow-once", "always-allow", "view-only", "reject")

    fun buildRequest(
        value: AccountHostAuthorizationRequest,
        now: Instant
    ): JsonObject {
        // Timestamps are parsed strictly up front so the checks below can compare instants; a null
        // here fails validation rather than throwing.
        val requestedAt = parseInstantStrict(value.requestedAt)
        val expiresAt = parseInstantStrict(value.expiresAt)
        val controller = value.controllerIdentity
        val controllerCreatedAt = parseInstantStrict(controller.createdAt)
        val controllerUpdatedAt = parseInstantStrict(controller.updatedAt)
        // The key must round-trip through Base64, match its fingerprint and parse as an Ed25519 key.
        val publicKeyValid = runCatching {
            // Any decoding or key-parsing exception makes the key invalid through
            // getOrDefault(false) instead of escaping.
            val spki = CryptoCodec.decodeBase64(controller.publicKeySpkiBase64)
            CryptoCodec.encodeBase64(spki) == controller.publicKeySpkiBase64 &&
                CryptoCodec.sha256Base64Url(spki) == controller.publicKeyFingerprintSha256 &&
                CryptoCodec.parseEd25519PublicKey(controller.publicKeySpkiBase64).encoded.contentEquals(spki)
        }.getOrDefault(false)
        // The controller must be a device other than the host. It needs controller among at most
        // two distinct roles taken from controller and host, and an update time no earlier than
        // its creation time.
        val valid = authRequestIdPattern.matches(value.requestId) &&
            accountIdPattern.matches(value.account.accountId) &&
            value.account.displayName.isNotBlank() &&
            value.account.displayName.length <= 64 &&
            deviceIdPattern.matches(value.hostDeviceId) &&
            deviceIdPattern.matches(controller.deviceId) &&
            controller.deviceId != value.hostDeviceId &&
            controller.displayName.isNotBlank() &&
            controller.displayName.length <= 64 &&
            controller.platform in platforms &&
            controller.appVersion.isNotBlank() &&
            controller.appVersion.length <= 32 &&
            controller.roles.size in 1..2 &&
            controller.roles.distinct().size == controller.roles.size &&
            "controller" in controller.roles &&
            controller.roles.all { it == "controller" || it == "host" } &&
            controller.publicKeyAlgorithm == "ed25519" &&
            base64UrlKeyPattern.matches(controller.publicKeyFingerprintSha256) &&
            publicKeyValid &&
            controllerCreatedAt != null &&
            controllerUpdatedAt != null &&
            !controllerUpdatedAt.isBefore(controllerCreatedAt) &&
            value.requestedCapabilities.isNotEmpty() &&
            value.requestedCapabilities.distinct().size == value.requestedCapabilities.size &&
            "visual.view" in value.requestedCapabilities &&
            CapabilityPolicy.filterKnownCapabilities(value.requestedCapabilities) ==
                value.requestedCapabilities &&
            requestedAt != null &&
            expiresAt != null &&
            expiresAt.isAfter(requestedAt) &&
            expiresAt.toEpochMilli() - requestedAt.toEpochMilli() <= 120_000L &&
            !requestedAt.isAfter(now.plusSeconds(5)) &&
            expiresAt.isAfter(now)
        // Capabilities must be non-empty, distinct, include visual.view and come back unchanged
        // from CapabilityPolicy.filterKnownCapabilities, so one unknown entry fails the request.
        // For the window, a request stamped 12:00:00 and expiring 12:02:00 uses the full 120,000
        // ms. The request may be stamped up to 5 s after now but must not already be expired.
        if (!valid) failProtocol("invalid-host-authorization-request")
        return buildJsonObject {
            put("schemaVersion", 1)
            put("service", "codow-account-host-authorization")
            put("requestId", value.requestId)
            put("account", buildJsonObject {
                put("accountId", value.account.accountId)
                put("displayName", value.account.displayName)
            })
            put("hostDeviceId", value.hostDeviceId)
            // The controller identity is written in the shared offer form from
            // HostBindingSupport.identityToOfferMap.
            put("controllerIdentity", HostBindingSupport.identityToOfferMap(controller))
            put(
                "requestedCapabilities",
                buildJsonArray { value.requestedCapabilities.forEach { add(JsonPrimitive(it)) } }
            )
            put("origin", "account")
            // The original strings are echoed rather than the parsed instants; parseInstantStrict
            // has already shown they format back to the same text.
            put("requestedAt", value.requestedAt)
            put("expiresAt", value.expiresAt)
        }
    }

    /**
     * Accepts three shapes: pending with a null decision and grant, decided reject with a decision
     * and a null grant, or decided allow with both. Every object must have exactly its listed
     * keys.
     */
    fun parseResolution(
        value: JsonElement?,
        expected: AccountHostAuthorizationRequest,
        now: Instant
    ): AccountHostAuthorizationResolution {
        // Null or non-object input is rejected with the same code as every other failure here.
        val resolution = value as? JsonObject ?: failProtocol("invalid-host-authorization-resolution")
        requireKeys(resolution, setOf("schemaVersion", "requestId", "state", "decision", "sessionGrant", "updatedAt"))
        val resolutionRequestId = resolution.readString("requestId")
        val state = resolution.readString("state")
        val updatedAt = resolution.readString("updatedAt")
        // Here updatedAt only needs to parse strictly; the decision check below later requires it
        // to equal decidedAt.
        val schemaValid = resolution.readSchemaVersion() == 1 &&
            resolutionRequestId == expected.requestId &&
            state in setOf("pending", "decided") &&
            parseInstantStrict(updatedAt) != null
        if (!schemaValid) failProtocol("invalid-host-authorization-resolution")
        if (state == "pending") {
            // A pending resolution must still carry both keys, set explicitly to JSON null.
            if (resolution["decision"] !is JsonNull || resolution["sessionGrant"] !is JsonNull) {
                failProtocol("invalid-host-authorization-resolution")
            }
            return AccountHostAuthorizationResolution(
                requestId = resolutionRequestId,
                state = state,
                updatedAt = updatedAt
            )
        }
        val decision = resolution["decision"] as? JsonObject ?: failProtocol("invalid-host-authorization-resolution")
        requireKeys(
            decision,
            setOf(
                "schemaVersion",
                "decisionId",
                "requestId",
                "kind",
                "decidedAt",
                "accountId",
                "controllerDeviceId",
                "capabilities"
            )
        )
        val kind = decision.readString("kind")
        val decisionAt = decision.readString("decidedAt")
        val capabilities = decision.readCapabilities()
        // The decision must point back to the same request, account and controller and be stamped
        // exactly at updatedAt. Its capabilities must be a distinct subset of those requested. If
        // visual.view and one other capability were requested, an allow may grant both or
        // visual.view alone but never the other alone. View-only may grant only visual.view, and
        // reject must grant nothing.
        val decisionValid = decision.readSchemaVersion() == 1 &&
            authDecisionIdPattern.matches(decision.readString("decisionId")) &&
            decision.readString("requestId") == resolutionRequestId &&
            kind in decisionKinds &&
            decisionAt == updatedAt &&
            decision.readString("accountId") == expected.account.accountId &&
            decision.readString("controllerDeviceId") == expected.controllerIdentity.deviceId &&
            capabilities.distinct().size == capabilities.size &&
            capabilities.all { it in expected.requestedCapabilities } &&
            ((kind == "reject") == capabilities.isEmpty()) &&
            (kind == "reject" || "visual.view" in capabilities) &&
            (kind != "view-only" || (capabilities.size == 1 && capabilities.single() == "visual.view"))
        if (!decisionValid) failProtocol("invalid-host-authorization-resolution")
        if (kind == "reject") {
            // A rejection grants nothing, so a grant object next to it is refused.
            if (resolution["sessionGrant"] !is JsonNull) failProtocol("invalid-host-authorization-resolution")
            return AccountHostAuthorizationResolution(
                requestId = resolutionRequestId,
                state = state,
                decisionKind = kind,
                updatedAt = updatedAt
            )
        }
        val grant = resolution["sessionGrant"] as? JsonObject ?: failProtocol("invalid-host-authorization-resolution")
        requireKeys(
            grant,
            setOf(
                "schemaVersion",
                "grantId",
                "requestId",
                "accountId",
                "hostDeviceId",
                "controllerDeviceId",
                "controllerDisplayName",
                "controllerPlatform",
                "controllerPublicKeySpkiBase64",
                "controllerPublicKeyFingerprintSha256",
                "capabilities",
                "confirmation",
                "issuedAt",
                "expiresAt",
                "revokedAt"
            )
        )
        val grantCapabilities = grant.readCapabilities()
        val issuedAt = parseInstantStrict(grant.readString("issuedAt"))
        // The original expiry string is kept for the result, while expiresAt holds the parsed
        // instant for comparisons.
        val grantExpiresAt = grant.readString("expiresAt")
        val expiresAt = parseInstantStrict(grantExpiresAt)
        // The grant must repeat the decision's capabilities in the same order and copy the
        // request's host, controller name, platform and key exactly. It must also be confirmed by
        // local-user and not revoked. Its lifetime is at most 15 minutes from issue and must not
        // have ended by now: issued 10:00 and expiring 10:15 passes, while expiring 10:15:01
        // fails.
        val grantValid = grant.readSchemaVersion() == 1 &&
            accountGrantIdPattern.matches(grant.readString("grantId")) &&
            grant.readString("requestId") == resolutionRequestId &&
            grant.readString("accountId") == expected.account.accountId &&
            grant.readString("hostDeviceId") == expected.hostDeviceId &&
            grant.readString("controllerDeviceId") == expected.controllerIdentity.deviceId &&
            grant.readString("controllerDisplayName") == expected.controllerIdentity.displayName &&
            grant.readString("controllerPlatform") == expected.controllerIdentity.platform &&
            grant.readString("controllerPublicKeySpkiBase64") ==
                expected.controllerIdentity.publicKeySpkiBase64 &&
            grant.readString("controllerPublicKeyFingerprintSha256") ==
                expected.controllerIdentity.publicKeyFingerprintSha256 &&
            grantCapabilities == capabilities &&
            grant.readString("confirmation") == "local-user" &&
            grant["revokedAt"] is JsonNull &&
            resolution["decision"] !is JsonNull &&
            issuedAt != null &&
            expiresAt != null &&
            expiresAt.isAfter(issuedAt) &&
            expiresAt.toEpochMilli() - issuedAt.toEpochMilli() <= 15 * 60 * 1_000L &&
            expiresAt.isAfter(now)
        if (!grantValid) failProtocol("invalid-host-authorization-resolution")
        // The granted capabilities come from the grant, which the check above has made equal to
        // the decision's list.
        return AccountHostAuthorizationResolution(
            requestId = resolutionRequestId,
            state = state,
            decisionKind = kind,
            grantExpiresAt = grantExpiresAt,
            updatedAt = updatedAt,
            grantedCapabilities = grantCapabilities
        )
    }

    // Accepts only timestamps that format back to exactly the same text.
    private fun parseInstantStrict(value: String): Instant? {
        // Parse failures become null, and the round trip through CryptoCodec.formatInstant then
        // rejects any text that formats back differently, so each accepted instant has a single
        // textual form.
        val parsed = runCatching { Instant.parse(value) }.getOrNull() ?: return null
        return parsed.takeIf { CryptoCodec.formatInstant(it) == value }
    }

    /**
     * The version is read from the primitive's content, so a missing value or one that is not
     * numeric fails.
     */
    private fun JsonObject.readSchemaVersion(): Int = this["schemaVersion"]?.jsonPrimitive?.content?.toIntOrNull()
        ?: failProtocol("invalid-host-authorization-resolution")

    /**
     * Key sets must be equal, so both missing and extra keys fail.
     */
    private fun requireKeys(value: JsonObject, keys: Set<String>) {
        if (value.keys != keys) failProtocol("invalid-host-authorization-resolution")
    }

    /**
     * Only JSON string primitives are accepted; numbers, booleans and null fail.
     */
    private fun JsonObject.readString(name: String): String = (this[name] as? JsonPrimitive)
        ?.takeIf { it.isString }
        ?.content
        ?: failProtocol("invalid-host-authorization-resolution")

    /**
     * A missing field, a field that is not an array, or any element that is not a string fails. An
     * empty array yields an empty list, which the reject check in parseResolution relies on.
     */
    private fun JsonObject.readCapabilities(): List<String> = (this["capabilities"] as? JsonArray)
        ?.map { element ->
            (element as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: failProtocol("invalid-host-authorization-resolution")
        }
        ?: failProtocol("invalid-host-authorization-resolution")

    private fun failProtocol(message: String): Nothing = throw IllegalArgumentException(message)
}

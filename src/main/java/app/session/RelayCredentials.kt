/*
 * Parses a relay credential from a JSON envelope and returns it only if its shape is exact and it
 * fits the given session, devices and time. parseCredential checks keys and types, builds a
 * PublicTurnCredential, passes it to PublicSignals.validateTurnCredential and then filters it
 * through isStillValid. Any failure along the way yields null rather than an exception.
 */
package app.session

import app.account.PublicSignals
import app.account.PublicTurnCredential
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal object RelayCredentials {
    /**
     * This is the exact key set every credential object must have, apart from the optional
     * natProbeUrls.
     */
    private val CREDENTIAL_KEYS = setOf("schemaVersion", "authorizationId", "sessionId", "controllerDeviceId", "hostDeviceId", "relayRegion", "urls", "username", "credential", "issuedAt", "expiresAt")

    fun parseCredential(
        root: JsonElement?,
        sessionId: String,
        controllerDeviceId: String,
        hostDeviceId: String,
        now: Instant
    ): PublicTurnCredential? = runCatching {
        val envelope = root as? JsonObject ?: return@runCatching null
        // The envelope may hold exactly schemaVersion and credential, and schemaVersion must be
        // the integer 1.
        if (envelope.keys != setOf("schemaVersion", "credential")) return@runCatching null
        if ((envelope["schemaVersion"] as? JsonPrimitive)?.intOrNull != 1) return@runCatching null
        val credentialObject = envelope["credential"] as? JsonObject ?: return@runCatching null
        // natProbeUrls is optional; all other keys must match exactly
        if (credentialObject.keys - "natProbeUrls" != CREDENTIAL_KEYS) return@runCatching null
        // Throws when the key is missing or its value is not a JSON string, such as a bare number.
        // runCatching catches the throw and the result becomes null.
        fun JsonObject.string(name: String): String = (getValue(name) as JsonPrimitive).also { require(it.isString) }.content
        val credential = PublicTurnCredential(
            schemaVersion = (credentialObject["schemaVersion"] as JsonPrimitive).intOrNull ?: return@runCatching null,
            authorizationId = credentialObject.string("authorizationId"),
            sessionId = credentialObject.string("sessionId"),
            controllerDeviceId = credentialObject.string("controllerDeviceId"),
            hostDeviceId = credentialObject.string("hostDeviceId"),
            relayRegion = credentialObject.string("relayRegion"),
            urls = (credentialObject["urls"] as JsonArray).mapTo(ArrayList()) { (it as JsonPrimitive).let { item -> require(item.isString); item.content } },
            username = credentialObject.string("username"),
            credential = credentialObject.string("credential"),
            issuedAt = credentialObject.string("issuedAt"),
            expiresAt = credentialObject.string("expiresAt"),
            natProbeUrls = (credentialObject["natProbeUrls"] as JsonArray?)?.map { item -> (item as JsonPrimitive).let { value -> require(value.isString); value.content } }
        )
        // Any exception from validateTurnCredential also ends in null through getOrNull.
        PublicSignals.validateTurnCredential(credential)
        credential.takeIf { isStillValid(it, sessionId, controllerDeviceId, hostDeviceId, now) }
    }.getOrNull()

    fun isStillValid(
        credential: PublicTurnCredential,
        sessionId: String,
        controllerDeviceId: String,
        hostDeviceId: String,
        now: Instant
    ): Boolean = runCatching {
        // Requires matching session and device ids, an expiresAt at least 30000 ms after now and
        // an issuedAt no more than 30000 ms after now. For example, an expiry 29 s away fails,
        // while an issuance 20 s ahead passes. An unparsable timestamp gives false.
        credential.sessionId == sessionId &&
            credential.controllerDeviceId == controllerDeviceId &&
            credential.hostDeviceId == hostDeviceId &&
            Instant.parse(credential.expiresAt).toEpochMilli() - now.toEpochMilli() >= 30000L &&
            Instant.parse(credential.issuedAt).toEpochMilli() <= now.toEpochMilli() + 30000L
    }.getOrDefault(false)
}

/*
 * Strict validation helpers for pairing responses: token, deep-link and version patterns, plus
 * JsonObject readers that return a typed value or throw InvalidQrLoginResponseException on any
 * mismatch.
 */
package app.login

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import java.time.Instant

internal val TVP_TOKEN_PATTERN = Regex("tvp_[A-Za-z0-9_-]{43}")

/**
 * The pairing token is captured in group 1, and the link must carry v=1.
 */
internal val DEEP_LINK_PATTERN = Regex("exampleapp://pair-tv\\?v=1&id=(tvp_[A-Za-z0-9_-]{43})")

internal val PAIRING_VERSION_PATTERN = Regex("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")

internal fun JsonObject.requireBoolean(name: String): Boolean {
    val value = this[name] as? JsonPrimitive
    // A quoted "true" is rejected; only a JSON boolean literal passes.
    return value?.takeUnless { it.isString }?.booleanOrNull ?: fail()
}

internal fun JsonElement.requireSchema(pairingId: String, vararg required: String): JsonObject {
    val obj = this as? JsonObject ?: fail()
    val version = obj["schemaVersion"] as? JsonPrimitive ?: fail()
    // Keys must equal the required names plus schemaVersion and pairingId exactly, so with
    // required "status" any extra or missing key fails.
    if (obj.keys != (required.toSet() + setOf("schemaVersion", "pairingId"))) fail()
    if (version.isString || version.intOrNull != 1) fail()
    // The pairingId argument must be a well-formed token and equal the body's own pairingId.
    if (!TVP_TOKEN_PATTERN.matches(pairingId) || obj.requireString("pairingId") != pairingId) fail()
    return obj
}

internal fun JsonObject.requireString(name: String): String {
    val value = this[name] as? JsonPrimitive
    return value?.takeIf { it.isString }?.content ?: fail()
}

internal fun JsonObject.parseInstant(name: String): Instant =
    runCatching { Instant.parse(requireString(name)) }.getOrElse { fail() }

private fun fail(): Nothing = throw InvalidQrLoginResponseException()

/*
 * Validation building blocks for QR-login responses: anchored patterns, allowed platforms and
 * field names, a device-name check, and JsonObject readers that return a typed value or throw
 * InvalidQrLoginResponseException.
 */
package app.login

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import java.time.Instant
import java.util.regex.Pattern

internal val QR_LOGIN_TOKEN_PATTERN = Regex("^qrl_[A-Za-z0-9_-]{43}$")

/**
 * Accepts 1 to 9999 with no leading zero, so "0" and "01" fail.
 */
internal val POSITIVE_INT_PATTERN = Regex("^[1-9][0-9]{0,3}$")

/**
 * Needs two to four dot-separated parts: "1.2" passes, "1" fails.
 */
internal val VERSION_PATTERN = Regex("^\\d{1,4}(\\.\\d{1,4}){1,3}$")

private val DEVICE_NAME_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9-]{0,79}$")

/**
 * Requires 1 to 64 characters, no surrounding whitespace, and no control characters (below 32 or
 * 127 to 159) or line and paragraph separators; " Office" fails the trim check.
 */
internal fun isValidDeviceName(value: String): Boolean {
    return value.isNotEmpty()
            && value.length <= 64
            && value.trim() == value
            && value.all { char -> char.code >= 32 && char.code !in 127..159 && char != '\u2028' && char != '\u2029' }
}

internal val NINE_DIGIT_PATTERN = Regex("^[0-9]{9}$")

internal val TOKEN_PATTERN = Regex("^[A-Za-z0-9_-]{43}$")

internal val PLATFORMS = setOf("windows", "macos")

internal val ALLOWED_FIELDS = setOf(
    "platform",
    "deviceName",
    "appVersion",
    "approximateNetwork",
    "sameNetwork",
    "requestedAt",
)

internal val OPTIONAL_FLAGS = setOf("deviceNameSelfReported", "extraConfirmationRequired")

internal fun JsonObject.readSchemaVersion(): Int {
    return (this["schemaVersion"] as? JsonPrimitive)
        ?.takeUnless { it is JsonNull || it.isString }
        ?.intOrNull ?: fail()
}

internal fun JsonObject.readString(name: String): String {
    return (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull ?: fail()
}

internal fun JsonObject.readBoolean(name: String): Boolean {
    return (this[name] as? JsonPrimitive)
        ?.takeUnless { it is JsonNull || it.isString }
        ?.booleanOrNull ?: fail()
}

internal fun JsonObject.readInstant(name: String): Instant {
    // A missing field and an unparseable timestamp both end in the same exception.
    return runCatching { Instant.parse(readString(name)) }.getOrNull() ?: fail()
}

private fun fail(): Nothing {
    throw InvalidQrLoginResponseException()
}

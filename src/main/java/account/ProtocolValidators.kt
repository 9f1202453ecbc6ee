/*
 * Validates pieces of a connection-records JSON response and turns every rejection into an
 * ApiErrorException with code "invalid-connection-records-response" through fail(). readString
 * throws on anything but a JSON string. readBoolean and readLong return null instead, so the
 * caller decides whether a missing value is an error. parseParty combines these readers with the
 * regexes and allowed-value sets to build a ConnectionRecordParty only from a fully valid object.
 */
package account

import app.account.CryptoCodec
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

internal object ConnectionRecordsProtocol {
    // Largest integer a JSON number can hold exactly (2^53 - 1).
    private const val SAFE_JSON_INTEGER_MAX = 9_007_199_254_740_991L

    val DEVICE_ID = "^device_[A-Za-z0-9_-]{8,80}$".toRegex()
    val RECORD_ID = "^connrec_[A-Za-z0-9_-]{22,64}$".toRegex()
    val CURSOR = "^[A-Za-z0-9_-]{8,128}$".toRegex()
    val CODE = "^[a-z][a-z0-9-]{0,39}$".toRegex()
    val numericIdPattern = "^(0|[1-9][0-9]{0,15})$".toRegex()
    val platforms = setOf("windows", "macos", "linux", "unknown", "android", "ios", "harmonyos")
    val deviceKinds = setOf("phone", "tablet", "desktop")
    val PLAN_TIERS = setOf("free", "pro", "flagship")
    val sessionCapabilities = setOf("remote", "terminal", "power", "preview")
    val sessionEndReasons = setOf(
        "controller-ended",
        "host-ended",
        "network",
        "taken-over",
        "reconnected",
        "signed-out",
        "plan-changed",
        "server",
        "error",
        "host-rejected",
        "unknown",
    )

    /** True only when [value] parses as an instant and formats back to exactly the same text. */
    fun isValidInstant(value: String): Boolean {
        // runCatching turns a parse exception into null, so malformed text returns false instead
        // of throwing.
        val instant = runCatching { Instant.parse(value) }.getOrNull()
        return instant != null && CryptoCodec.formatInstant(instant) == value
    }

    /**
     * A null element, an object, an array, JsonNull, or an unquoted number or boolean all reach
     * fail().
     */
    fun readString(element: JsonElement?): String =
        (element as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull ?: fail()

    /**
     * JsonNull and quoted text such as "true" are excluded, so only bare true or false yields a
     * value; anything else gives null.
     */
    fun readBoolean(element: JsonElement?): Boolean? =
        (element as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.booleanOrNull

    fun readLong(element: JsonElement?): Long? {
        val primitive = element as? JsonPrimitive ?: return null
        // The pattern allows only 0 or up to 16 digits with no sign, leading zero, fraction or
        // exponent, so "007", "-1" and "1.0" give null.
        if (
            primitive is JsonNull ||
            primitive.isString ||
            !numericIdPattern.matches(primitive.content)
        ) {
            return null
        }
        // Sixteen digits can exceed 2^53 - 1, so 9007199254740992 matches the pattern but is
        // rejected here.
        return primitive.content.toLongOrNull()?.takeIf { parsed ->
            parsed <= SAFE_JSON_INTEGER_MAX
        }
    }

    fun parseParty(element: JsonElement?): ConnectionRecordParty {
        val party = element as? JsonObject ?: fail()
        // Comparing the whole key set rejects both missing and extra fields.
        if (party.keys != setOf("deviceId", "displayName", "kind", "platform", "removed")) {
            fail()
        }
        val deviceId = readString(party["deviceId"])
        val displayName = readString(party["displayName"])
        val kind = readString(party["kind"])
        val platform = readString(party["platform"])
        val removed = readBoolean(party["removed"]) ?: fail()
        // The display name must be 1 to 64 characters, have no leading or trailing whitespace, and
        // contain no control character below space and no DEL.
        if (
            !DEVICE_ID.matches(deviceId) ||
            displayName.isEmpty() ||
            displayName.length > 64 ||
            displayName != displayName.trim() ||
            displayName.any { it < ' ' || it == '\u007f' } ||
            kind !in deviceKinds ||
            platform !in platforms
        ) {
            fail()
        }
        return ConnectionRecordParty(
            deviceId = deviceId,
            displayName = displayName,
            kind = kind,
            platform = platform,
            removed = removed,
        )
    }

    /**
     * Returning Nothing lets callers use fail() after ?: or as a plain statement.
     */
    fun fail(): Nothing = throw ApiErrorException("invalid-connection-records-response", null)
}

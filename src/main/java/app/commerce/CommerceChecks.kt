/*
 * Shared checks for commerce responses and values: patterns for slugs, keys and tokens, strict
 * readers that pull typed fields from a parsed JsonObject, and an instant check. Every failure
 * throws InvalidReferralCodeException with a code string. Callers parse with parseResponse, check
 * the key set, then read the fields.
 */
package app.commerce

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

internal object CommerceChecks {
    /**
     * Two to 32 characters, starting with a lowercase letter.
     */
    val slugPattern = Regex("^[a-z][a-z0-9-]{1,31}$")
    val keyPattern = Regex("^[a-z][a-z0-9._-]{1,63}$")
    /**
     * One to 192 printable ASCII characters, with no spaces.
     */
    val tokenPattern = Regex("^[\\u0021-\\u007e]{1,192}$")
    /**
     * Always prints exactly three fraction digits and a Z suffix.
     */
    val timestampFormat: DateTimeFormatter =
        DateTimeFormatterBuilder().appendInstant(3).toFormatter()

    fun JsonObject.requireExactKeys(path: String, expected: Set<String>) {
        // Missing keys and extra keys both fail, with path as the code.
        if (keys != expected) fail(path)
    }

    fun JsonObject.getString(key: String): String {
        val primitive = get(key) as? JsonPrimitive
        return if (primitive == null || !primitive.isString) fail("invalid-commerce-response")
        else primitive.contentOrNull ?: fail("invalid-commerce-response")
    }

    fun JsonObject.getOptionalString(key: String): String? {
        val value = get(key) ?: fail("invalid-commerce-response")
        // An explicit JSON null is the only accepted absence; a missing key is an error.
        if (value.toString() == "null") return null
        val primitive = value as? JsonPrimitive
        return if (primitive == null || !primitive.isString) fail("invalid-commerce-response")
        else primitive.contentOrNull ?: fail("invalid-commerce-response")
    }

    /**
     * A quoted number is refused, and fractions or values beyond Long range also fail.
     */
    fun JsonObject.getLong(key: String): Long {
        val primitive = get(key) as? JsonPrimitive
        return if (primitive == null || primitive.isString) fail("invalid-commerce-response")
        else primitive.longOrNull ?: fail("invalid-commerce-response")
    }

    /**
     * Malformed JSON and a non-object top level both end in failureCode.
     */
    fun parseResponse(body: String, failureCode: String): JsonObject =
        runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
            ?: fail(failureCode)

    /**
     * Accepts only text that reformats unchanged, so it needs a Z suffix and exactly three
     * fraction digits; no fraction or six digits fails.
     */
    fun isInstant(value: String): Boolean =
        value.length in 20..35 &&
            runCatching { timestampFormat.format(Instant.parse(value)) == value }
                .getOrDefault(false)

    fun reject(code: String): Nothing = throw InvalidReferralCodeException(code)

    fun fail(code: String): Nothing = throw InvalidReferralCodeException(code)
}

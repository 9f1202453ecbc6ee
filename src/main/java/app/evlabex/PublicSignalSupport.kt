/*
 * Holds shared parsing and validation helpers for the public signal code: a lenient JSON parser,
 * ID patterns, strict instant parsing, a URL check and field accessors. Unparseable JSON and
 * refused URLs raise IllegalArgumentException. Missing or mistyped response fields raise
 * IllegalStateException from the accessors.
 */
package app.evlabex

import app.account.CryptoCodec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URL
import java.time.Instant

// Accepts only instants whose formatted form is exactly the input.
fun parseInstant(value: String): Instant? =
    runCatching { Instant.parse(value) }.getOrNull()?.takeIf { parsed -> CryptoCodec.formatInstant(parsed) == value }

/**
 * Unknown keys are skipped, so extra server fields do not fail decoding.
 */
internal val json = Json { ignoreUnknownKeys = true }
/**
 * Prefix followed by 8 to 80 letters, digits, underscores or hyphens; eight such characters match,
 * seven do not.
 */
val accountIdPattern = Regex("^account_[A-Za-z0-9_-]{8,80}$")
val devicePattern = Regex("^device_[A-Za-z0-9_-]{8,80}$")

/**
 * Wraps any failure, including valid JSON that is not an object, as IllegalArgumentException with
 * the given message and the original cause.
 */
fun String.parseJsonOrThrow(message: String): JsonObject =
    runCatching { json.parseToJsonElement(this).jsonObject }
        .getOrElse { cause -> throw IllegalArgumentException(message, cause) }

fun requireSafeUrl(value: String) {
    val url = URL(value)
    // Plain http is allowed only for loopback hosts; IPv6 loopback is matched both with and
    // without brackets.
    val localHttp = url.host == "127.0.0.1" || url.host == "localhost" || url.host == "::1" || url.host == "[::1]"
    require(url.protocol == "https" || (localHttp && url.protocol == "http")) {
        "invalid-public-signal-url"
    }
    // Embedded credentials, query strings and fragments are all refused.
    require(url.userInfo == null && url.query == null && url.ref == null) {
        "invalid-public-signal-url"
    }
}

// The schemaVersion must be present and an integer.
fun JsonObject.getSchemaVersion(): Int =
    this["schemaVersion"]?.jsonPrimitive?.intOrNull
        ?: throw IllegalStateException("invalid-public-signal-response")

// The field must be present and a non-null primitive.
fun JsonObject.getString(name: String): String =
    this[name]?.jsonPrimitive?.contentOrNull
        ?: throw IllegalStateException("invalid-public-signal-response")

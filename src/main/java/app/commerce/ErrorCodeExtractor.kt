package app.commerce

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Largest UTF-8 body, in bytes, that [parseErrorCode] will parse. */
internal const val ERROR_CODE_EXTRACTOR_MAX_BYTES: Int = 4_096

/**
 * Extract the `error.code` string from an error-response body.
 *
 * Returns `null` on parse failure, missing `error` field, missing `error.code`,
 * a non-string `error.code`, or a body whose UTF-8 encoding exceeds
 * [ERROR_CODE_EXTRACTOR_MAX_BYTES]. Never throws.
 */
internal fun parseErrorCode(body: String): String? {
    // Any exception from encoding or parsing becomes null through getOrNull, which keeps the
    // never-throws contract. Example of the cap: 2,049 copies of "é" are 4,098 bytes, so they
    // return null.
    return runCatching {
        // Size cap on the RAW BYTES, not the string length: multi-byte
        // UTF-8 characters make the encoded body larger than its
        // character count.
        if (body.toByteArray(Charsets.UTF_8).size > ERROR_CODE_EXTRACTOR_MAX_BYTES) return@runCatching null
        // Valid JSON whose top level is not an object, such as "[1]", casts to null instead of
        // throwing.
        val root = Json.Default.parseToJsonElement(body) as? JsonObject
        if (root == null) {
            null
        } else {
            // Each step is guarded with `as?` so an unexpected shape yields
            // null; the outer `runCatching` catches any parse failure.
            (root["error"] as? JsonObject)
                ?.let { it["code"] as? JsonPrimitive }
                ?.takeIf { it.isString }
                ?.contentOrNull
        }
    }.getOrNull()
}

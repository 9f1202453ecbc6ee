/*
 * Validates the JSON envelope of subscription responses and reads typed fields from it, turning
 * every failure into one InvalidReferralCodeException.
 */
package app.commerce

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

internal object SubscriptionResponseParser {
    // Accepts only a root object holding exactly "schemaVersion" (= 1) and the given collection field.
    fun parseSchemaResponse(source: String, collectionField: String): JsonObject {
        // Checks the size in bytes before parsing, with the same 512 KiB limit that checkout
        // applies.
        if (source.toByteArray(Charsets.UTF_8).size > 512 * 1024) throwInvalidResponse()
        val root = try {
            Json.parseToJsonElement(source) as? JsonObject
                ?: throwInvalidResponse()
        } catch (error: Exception) {
            throwInvalidResponse()
        }
        if (root.keys != setOf("schemaVersion", collectionField)) throwInvalidResponse()
        val schemaVersion = root["schemaVersion"] as? JsonPrimitive
            ?: throwInvalidResponse()
        // A string "1", or a number with no integer value such as 1.5, is rejected.
        if (schemaVersion.isString || schemaVersion.intOrNull != 1) throwInvalidResponse()
        return root
    }

    /**
     * Returning Nothing lets callers use this after ?: and in map blocks without needing a value.
     */
    fun throwInvalidResponse(): Nothing {
        throw InvalidReferralCodeException("invalid-subscription-response")
    }

    /**
     * JSON null, numbers and booleans are rejected, so only quoted strings pass.
     */
    fun JsonObject.readString(name: String): String =
        ((get(name) as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
            ?: throwInvalidResponse())

    /**
     * A quoted "true" is rejected, and a number yields a null booleanOrNull, which also throws.
     */
    fun JsonObject.readBoolean(name: String): Boolean =
        ((get(name) as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.booleanOrNull
            ?: throwInvalidResponse())
}

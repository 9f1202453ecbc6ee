/*
 * Provides regexes, a set of unavailable codes, and helpers that check JSON key sets, string
 * fields, the schema version and printable header values.
 */
package app.commerce

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Strict checks for payment JSON and tokens. Each failure throws a InvalidReferralCodeException carrying the
 * given message.
 */
internal object PaymentValidator {
    val idPattern = Regex("^[A-Za-z0-9._:-]{3,192}$")

    val tokenPattern = Regex("^[A-Za-z0-9._:-]{8,192}$")

    /**
     * Unlike tokenPattern, this accepts any printable non-space ASCII of 8 to 192 characters.
     */
    val asciiTokenPattern = Regex("^[\\u0021-\\u007e]{8,192}$")

    val unavailableCodes = setOf(
        "trial-already-used",
        "trial-unavailable",
        "product-unavailable",
        "membership-active"
    )

    /**
     * The range '!'..'~' excludes space and control characters, and an empty string returns true.
     */
    fun isPrintableAscii(value: String): Boolean =
        value.all { character -> character in '!'..'~' }

    fun requireKeys(value: JsonObject, message: String, keys: Set<String>) {
        // This compares key sets for equality, so order is ignored but extra keys fail.
        if (value.keys != keys) fail(message)
    }

    fun getString(value: JsonObject, key: String): String {
        val primitive = value[key] as? JsonPrimitive
        // Missing keys, numbers, booleans and JSON null all fail with invalid-payment-response,
        // whatever message the caller uses elsewhere.
        return primitive?.takeIf { it.isString }?.contentOrNull ?: fail("invalid-payment-response")
    }

    fun requireSchemaVersion(value: JsonObject, message: String) {
        val primitive = value["schemaVersion"] as? JsonPrimitive
        // Only a non-string number 1 is accepted
        val version = primitive?.takeIf { !it.isString }?.intOrNull
        if (version != 1) {
            fail(message)
        }
    }

    fun fail(message: String): Nothing =
        throw InvalidReferralCodeException(message)
}

/*
 * Holds the ids that bind one control request and validates them on construction. It uses them
 * three ways: hashing them with two device ids into a fingerprint, checking that an incoming
 * message echoes them, and stamping them onto outgoing bodies.
 */
package app.session

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.security.MessageDigest

data class KernelBinding(
    val requestId: String,
    val generation: Long,
    val nonce: String,
    val sessionId: String,
) {
    init {
        require(requestId.matches(Regex("^authreq_[A-Za-z0-9_-]{8,80}$")))
        // The upper bound is 2^53−1, the largest integer a double holds exactly.
        require(generation in 1..9007199254740991L)
        require(nonce.matches(Regex("^[A-Za-z0-9_-]{32,96}$")))
        require(sessionId.matches(Regex("^publicsession_[A-Za-z0-9_-]{8,96}$")))
    }

    fun fingerprint(controllerDeviceId: String, hostDeviceId: String): String {
        // The array order and its leading 1 fix the canonical form, and any change alters every
        // fingerprint.
        val canonical = JsonArray(
            listOf(
                JsonPrimitive(1),
                JsonPrimitive(requestId),
                JsonPrimitive(generation),
                JsonPrimitive(nonce),
                JsonPrimitive(sessionId),
                JsonPrimitive(controllerDeviceId),
                JsonPrimitive(hostDeviceId),
            ),
        ).toString()
        // The result is "attempt_" followed by 64 lowercase hex characters.
        return "attempt_${
            MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray())
                .joinToString(separator = "") { "%02x".format(it) }
        }"
    }

    /**
     * Only these five fields are compared; a missing field yields null, which never equals a bound
     * value.
     */
    fun matches(message: JsonObject) = message["version"]?.jsonPrimitive?.intOrNull == 1 &&
        message["requestId"]?.jsonPrimitive?.content == requestId &&
        message["generation"]?.jsonPrimitive?.longOrNull == generation &&
        message["nonce"]?.jsonPrimitive?.content == nonce &&
        message["sessionId"]?.jsonPrimitive?.content == sessionId

    fun attach(body: JsonObject, type: String): JsonObject = buildJsonObject {
        put("version", 1)
        put("type", type)
        put("requestId", requestId)
        put("generation", generation)
        put("nonce", nonce)
        put("sessionId", sessionId)
        // Header keys and signatureBase64 are refused, so a body cannot overwrite the binding; a
        // violation throws IllegalArgumentException.
        require(body.keys.none { it in setOf("version", "type", "requestId", "generation", "nonce", "sessionId", "signatureBase64") })
        body.forEach { (key, value) -> put(key, value) }
    }
}

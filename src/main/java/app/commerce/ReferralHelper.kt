/*
 * Converts between referral data and the server's JSON by building the redeem request body and
 * turning status and redeem answers into CommerceListener and Binding results. Every response body
 * goes through parseJsonObject first, so oversized, malformed, non-object or wrong-schema bodies
 * read as no data. The field readers treat JSON null as missing and skip quoted values where a
 * number or boolean is expected.
 */
package app.commerce

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

internal object ReferralHelper {

    fun buildRedeemQuery(code: String, clientBuild: String, deviceId: String?): String =
        buildJsonObject {
            put("code", normalizeCode(code))
            put("platform", "android")
            if (clientBuild.isNotBlank()) put("clientBuild", clientBuild)
            // A null or wrongly shaped device id is left out instead of being sent, because the
            // whole id must match the pattern.
            if (ReferralRepository.CODE_PATTERN.matches(deviceId.orEmpty())) put("deviceId", deviceId.orEmpty())
        }.toString()

    fun parseBinding(element: JsonElement?): ReferralBinding? {
        val obj = element as? JsonObject ?: return null
        // If the name or code is blank after trimming, the whole binding is null.
        val partner = obj.jsonStringValue("partnerName")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val codeValue = obj.jsonStringValue("code")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val perkDays = obj.jsonInt("perkDays") ?: 0
        // A missing perkDays becomes 0 and a negative one is raised to 0, so -3 becomes 0.
        return ReferralBinding(perkDays = perkDays.coerceAtLeast(0), partnerName = partner, code = codeValue)
    }

    fun mapResponse(status: Int, body: String): Binding =
        if (status in 200..299) {
            val binding = body.parseJsonObject()?.get("binding")?.let { parseBinding(it) }
            // A success status without a readable binding still counts as a refusal.
            if (binding != null) BoundReferral(binding) else RefusedResult(DraftKind.UNAVAILABLE)
        } else {
            // Unknown or unreadable error codes fall back to UNAVAILABLE, and two different codes
            // both map to CODE_NOT_FOUND.
            val reason = when (parseErrorCode(body)) {
                "referral-code-not-found" -> DraftKind.CODE_NOT_FOUND
                "referral-self-referral" -> DraftKind.SELF_REFERRAL
                "referral-disabled" -> DraftKind.DISABLED
                "referral-already-bound" -> DraftKind.ALREADY_BOUND
                "referral-window-expired" -> DraftKind.WINDOW_EXPIRED
                "invalid-referral-code" -> DraftKind.CODE_NOT_FOUND
                "referral-rate-limited" -> DraftKind.RATE_LIMITED
                else -> DraftKind.UNAVAILABLE
            }
            RefusedResult(reason)
        }

    fun parseStatus(body: String): CommerceListener {
        val obj = body.parseJsonObject() ?: return Absent
        // Only a literal JSON true makes the status available; a quoted "true", null or missing
        // flag gives Absent.
        val isAvailable = obj.getPrimitive("available")?.takeIf { !it.isString }?.booleanOrNull ?: false
        if (!isAvailable) return Absent
        return when (obj.jsonStringValue("state")) {
            "can-bind" -> {
                val remaining = obj.jsonInt("remainingDays") ?: return Absent
                // Zero or negative remaining days count as no referral.
                if (remaining < 1) return Absent
                val perk = obj["perk"] as? JsonObject
                val days = perk?.jsonInt("days") ?: 0
                val offered = perk?.getPrimitive("offered")?.takeIf { !it.isString }?.booleanOrNull ?: false
                // The perk is offered only when the flag and a positive day count are both
                // present, so offered true with days 0 gives an unoffered perk.
                CanBind(remaining, ReferralPerk(offered && days > 0, days))
            }
            "bound" -> parseBinding(obj["binding"])?.let { Bound(it) } ?: Absent
            "expired" -> Expired
            else -> Absent
        }
    }

    /**
     * Removes all whitespace and uppercases the rest, so " ab c1 " becomes "ABC1".
     */
    fun normalizeCode(input: String): String =
        input.filterNot { it.isWhitespace() }.uppercase()

    private fun JsonObject.getPrimitive(name: String): JsonPrimitive? =
        (this[name] as? JsonPrimitive)?.takeIf { it != JsonNull }
    private fun JsonObject.jsonStringValue(name: String): String? = getPrimitive(name)?.takeIf { it.isString }?.content
    private fun JsonObject.jsonInt(name: String): Int? = getPrimitive(name)?.takeIf { !it.isString }?.intOrNull

    /** Parses a body of at most 64 KiB into an object; only schema version 1 is accepted. */
    private fun String.parseJsonObject(): JsonObject? {
        val value = this
        // The limit counts UTF-8 bytes, not characters, so 30,000 three-byte characters (90,000
        // bytes) are rejected.
        if ((value.toByteArray(Charsets.UTF_8).size) > 64 * 1024) return null
        val root = value.runCatching { Json.parseToJsonElement(value) }.getOrNull() as? JsonObject ?: return null
        // schemaVersion must be the number 1; a quoted "1" rejects the body.
        return root.takeIf { it.jsonInt("schemaVersion") == 1 }
    }
}

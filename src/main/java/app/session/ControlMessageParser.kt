/*
 * Strictly validates incoming control JSON and turns well-formed Error and SessionClosed messages
 * into typed results, returning null for anything that deviates. Each parser first checks the type
 * string, so other message types exit early. It then demands an exact key set, so any missing or
 * extra key rejects the message, and only then checks each field against a pattern. stringField is
 * the shared helper that accepts only JSON string values.
 */
package app.session

import app.account.PlanCatalog
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object ControlMessageParser {
    val requiredKeys = setOf("version", "type", "requestId", "generation")
    val errorKeys = requiredKeys + setOf("nonce", "sessionId")
    /**
     * Ids are 1 to 160 characters and must start with a letter or digit.
     */
    val idPattern = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,159}$")
    val tokenPattern = Regex("^[A-Za-z0-9_-]{8,96}$")

    fun parseError(message: JsonObject): KernelServerError? {
        if (message.stringField("type") != "Error") return null
        val occupants = message["occupants"]
        val takeover = message["takeover"]
        // The message must carry exactly these keys, the optional ones only when present.
        val allowed = requiredKeys + setOf("code") +
            (if (occupants == null) emptySet<String>() else setOf("occupants")) +
            (if (takeover == null) emptySet<String>() else setOf("takeover"))
        // The generation must be an unquoted number that parses to a Long, so "generation": "5" is
        // rejected; version passes when its content is "1".
        if (message.keys != allowed || (message["version"] as? JsonPrimitive)?.content != "1" ||
            (message["generation"] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull() == null
        ) return null
        val requestId = message.stringField("requestId")?.takeIf { tokenPattern.matches(it) } ?: return null
        val code = message.stringField("code")?.takeIf { idPattern.matches(it) } ?: return null
        val hasTakeover = takeover != null
        // Takeover is accepted only as literal true and only with one of the two limit codes.
        if (hasTakeover && (takeover != JsonPrimitive(true) || code !in setOf(
                "session-kernel-remote-session-limit",
                "session-kernel-remote-account-limit",
            ))
        ) return null
        val choices = occupants?.let {
            // These returns leave parseError itself, so one bad occupant entry rejects the whole
            // message.
            val array = it as? JsonArray ?: return null
            // Occupants must hold 1 to 4 entries, each a string that PlanCatalog.isValidLabel
            // accepts.
            if (array.size !in 1..4) return null
            array.map { item ->
                val tier = item as? JsonPrimitive ?: return null
                val value = if (tier is JsonNull || !tier.isString) return null else tier.content
                if (!PlanCatalog.isValidLabel(value)) return null
                value
            }
        } ?: emptyList()
        return KernelServerError(requestId, code, choices, hasTakeover)
    }

    fun parseSessionClosed(message: JsonObject): KernelSessionClose? {
        if (message.stringField("type") != "SessionClosed") return null
        val continuation = message["continuedOn"]
        // SessionClosed must also carry nonce and sessionId, but their values are not checked
        // here.
        val allowed = errorKeys + setOf("reason") + if (continuation == null) emptySet<String>() else setOf("continuedOn")
        if (message.keys != allowed) return null
        val reason = message.stringField("reason")?.takeIf { idPattern.matches(it) } ?: return null
        val continuedOn = continuation?.let {
            // continuedOn is allowed only with the two taken-over reasons and must be a valid plan
            // label.
            if (reason !in setOf("terminal-taken-over", "remote-taken-over")) return null
            message.stringField("continuedOn").also { v -> if (v == null || !PlanCatalog.isValidLabel(v)) return null }
        }
        return KernelSessionClose(reason, continuedOn)
    }

    /**
     * Returns null for an absent key, JSON null, an array or object, or a non-string primitive;
     * for example, a numeric 5 gives null.
     */
    fun JsonObject.stringField(name: String): String? {
        val value = this[name] ?: return null
        if (value is JsonNull) return null
        val primitive = value as? JsonPrimitive ?: return null
        return if (primitive.isString) primitive.content else null
    }
}

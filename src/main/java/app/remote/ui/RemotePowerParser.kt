/*
 * Strictly validates JSON power messages and turns them into RemotePowerAvailability and
 * RemotePowerResult values. Any deviation throws rather than yielding a partial result. Each
 * parser checks the exact key set first, then the fixed version and type, then field values and
 * cross-field rules.
 */
package app.remote.ui

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object RemotePowerParser {
    @JvmField
    val uuidPattern = Regex("(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")
    @JvmField
    val reasonCodes = setOf("none", "unsupported", "capability-required", "scope-retired", "operation-conflict", "operation-not-found", "prepare-expired", "prepare-mismatch", "journal-unavailable", "provider-rejected", "permission-denied", "shutdown-in-progress", "system-not-ready", "dispatch-unknown")
    @JvmField
    val permissionReasons = setOf("permission-required", "permission-denied")
    @JvmStatic
    fun parseAvailability(value: JsonObject): RemotePowerAvailability {
        val hasReason = value.containsKey("unavailableReason")
        // The key set must match exactly, with unavailableReason the only optional key, and
        // version must be the number 1.
        require(value.keys.sorted() == (listOf("actions", "type", "version") + if (hasReason) listOf("unavailableReason") else emptyList()).sorted() && value["version"] == JsonPrimitive(1) && value["type"] == JsonPrimitive("power.availability-result"))
        val actions = value.getValue("actions").jsonArray.map { it.jsonPrimitive.content }
        // At most two actions, no repeats, each restart or shutdown.
        require(actions.size <= 2 && actions.distinct() == actions && actions.all { it in setOf("restart", "shutdown") })
        // A reason that is not a JSON string becomes null and fails the next check.
        val reason = if (hasReason) value.getValue("unavailableReason").jsonPrimitive.takeIf { it.isString }?.content else null
        // A reason is allowed only with an empty action list and only if it is a permission
        // reason.
        require(!hasReason || (actions.isEmpty() && reason != null && reason in permissionReasons))
        return RemotePowerAvailability(unavailableReason = reason, actions = actions.toSet())
    }
    @JvmStatic
    fun toSystemAction(action: String): String = when (action) { "restart" -> "system.restart"; "shutdown" -> "system.shutdown"; else -> error("invalid-power-action") }
    @JvmStatic
    fun parseResult(value: JsonObject, operationId: String, action: String): RemotePowerResult {
        // State is read before the key check because it decides which keys are expected, so a
        // missing state throws NoSuchElementException here.
        val state = value.getValue("state").jsonPrimitive.content
        val keys = buildSet {
            addAll(listOf("version", "type", "operationId", "action", "state", "reason"))
            if (state == "prepared") {
                add("expiresAtMs")
                if (value.containsKey("prepareToken")) add("prepareToken")
            }
        }
        require(value.keys.sorted() == keys.sorted())
        // The operationId argument must itself be a UUID and must match the echoed value, as must
        // the action.
        require(uuidPattern.matches(operationId) && value["version"] == JsonPrimitive(1) && value["type"] == JsonPrimitive("power.result") && value["operationId"] == JsonPrimitive(operationId) && value["action"] == JsonPrimitive(action))
        require(state in setOf("prepared", "cancelled", "rejected", "dispatching", "accepted", "outcome-unknown"))
        val reason = value.getValue("reason").jsonPrimitive.content
        require(reason in reasonCodes)
        val token = value["prepareToken"]?.let { it.jsonPrimitive.content }
        // A quoted number such as "5000" yields null and then fails the prepared check.
        val expiresAtMs = value["expiresAtMs"]?.let { it.jsonPrimitive.takeUnless(JsonPrimitive::isString)?.longOrNull }
        // A prepared result needs reason none and a positive expiry, and its token, if present,
        // must be exactly 43 letters, digits, underscores or hyphens.
        require(state != "prepared" || (reason == "none" && (token == null || Regex("""^[A-Za-z0-9_-]{43}$""").matches(token)) && expiresAtMs != null && expiresAtMs > 0))
        return RemotePowerResult(operationId, action, state, reason, token, expiresAtMs)
    }
}

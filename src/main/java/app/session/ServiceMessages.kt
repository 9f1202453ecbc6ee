/*
 * Translates lane requests into kernel operation names and checks that kernel service replies are
 * well-formed and bound to the current session. mapLaneToService throws IllegalStateException
 * through check or error on an unknown lane or operation. decodeReply throws
 * IllegalArgumentException through require whenever a reply breaks a rule, and JSON parse errors
 * propagate unchanged. A reply must match the binding's generation, sessionId and nonce.
 */
package app.session

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Maps service lanes to kernel operations and validates kernel service replies. */
internal object ServiceMessages {
    private val simpleOperations = setOf("list", "status")
    private val terminalOperations = setOf(
        "terminal.list",
        "terminal.open",
        "terminal.attach",
        "terminal.sync",
        "terminal.detach",
        "terminal.close",
    )

    /** Derives the kernel operation that a lane's request needs. */
    fun mapLaneToService(request: JsonObject, lane: String): String = when (lane) {
        "preview" -> {
            // Preview requests must carry exactly one key, op, with the value list or status, so
            // {"op":"list","x":1} fails.
            check(request.keys == setOf("op") && request["op"]?.jsonPrimitive?.contentOrNull in simpleOperations) {
                "kernel-service-preview-op-invalid"
            }
            "visual.view"
        }
        "transfer" -> when (request["operation"]?.jsonPrimitive?.content) {
            "list", "download.chunk" -> "transfer.download"
            "upload.create", "upload.chunk" -> "transfer.upload"
            else -> error("kernel-service-operation-invalid")
        }
        "terminal" -> {
            check(request["type"]?.jsonPrimitive?.contentOrNull in terminalOperations) { "kernel-service-terminal-type-invalid" }
            "visual.view"
        }
        "clipboard" -> "clipboard.write"
        "composition" -> "input.control"
        "power" -> {
            // An availability query only needs view access. Otherwise the action picks restart or
            // shutdown, and any other action, including a missing one, is rejected.
            if (request["type"] == JsonPrimitive("power.availability")) "visual.view"
            else when (val action = request["action"]?.jsonPrimitive?.content) {
                "restart" -> "system.restart"
                "shutdown" -> "system.shutdown"
                else -> error("kernel-service-power-action-invalid")
            }
        }
        else -> error("kernel-service-lane-invalid")
    }

    fun decodeReply(bytes: ByteArray, binding: KernelBinding): JsonObject {
        // Empty payloads and those over 64 KiB are refused before decoding.
        require(bytes.size in 1..65_536)
        val value = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
        // The key set must match exactly, so a missing or extra field rejects the reply.
        require(
            value.keys == setOf(
                "version",
                "type",
                "sessionId",
                "generation",
                "nonce",
                "sequence",
                "lane",
                "ok",
                "result",
            ),
        )
        // getLongField yields null for missing or quoted numbers, so such fields also fail these
        // comparisons.
        require(value.getLongField("version") == 1L)
        require(value.getLongField("generation") == binding.generation)
        // Largest integer a JSON number holds exactly (2^53 - 1).
        val maxSequence = 9_007_199_254_740_991L
        require(value.getLongField("sequence") in 1..maxSequence)
        require(value["type"] == JsonPrimitive("ServiceReply"))
        require(value["sessionId"] == JsonPrimitive(binding.sessionId))
        require(value["nonce"] == JsonPrimitive(binding.nonce))
        require(value["lane"] in setOf(
            JsonPrimitive("transfer"),
            JsonPrimitive("clipboard"),
            JsonPrimitive("composition"),
            JsonPrimitive("power"),
            JsonPrimitive("terminal"),
            JsonPrimitive("preview"),
        ))
        val ok = value.getValue("ok").jsonPrimitive
        // ok must be a bare JSON boolean, so the string "true" is rejected.
        require(!ok.isString && ok.booleanOrNull != null)
        require(value["result"] is JsonObject)
        // A failed reply must carry an empty result object.
        if (!ok.boolean) {
            require(value.getValue("result").jsonObject.isEmpty())
        }
        return value
    }

    private fun JsonObject.getLongField(name: String): Long? =
        this[name]?.jsonPrimitive?.let { if (it.isString) null else it.longOrNull }

    /**
     * Only three of the six reply lanes count as routed.
     */
    fun isRoutedLane(lane: String): Boolean = lane == "transfer" || lane == "terminal" || lane == "preview"
}

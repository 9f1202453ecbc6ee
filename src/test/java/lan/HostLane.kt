package lan

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import standin.LanHost

/**
 * The live session's host command lane as RemoteSession.sendCommand drives it, answered by the host stand-in: each
 * command goes as a control-channel message ({requestId, sourceId, kind, body, expectAck}) and comes back as the
 * host's control-result.
 */
fun hostLane(host: LanHost): suspend (String, JsonObject) -> JsonObject = { type, body ->
    val message = buildJsonObject {
        put("requestId", 1)
        put("sourceId", "screen:primary")
        put("kind", type)
        put("body", body)
        put("expectAck", true)
    }
    Json.parseToJsonElement(checkNotNull(host.controlCommand(message.toString())) { "not a host command: $type" }).jsonObject
}

package remote.session

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.DataChannel

/** The host's side of [session]'s input channel: hands each input's kind and body to [record], and acknowledges it. */
fun hostInputChannel(session: RemoteSession, record: (kind: String, body: JsonObject) -> Unit): DataChannel =
    object : DataChannel(0L) {
        override fun state() = DataChannel.State.OPEN
        override fun bufferedAmount() = 0L
        override fun send(buffer: DataChannel.Buffer): Boolean {
            val message = Json.parseToJsonElement(Charsets.UTF_8.decode(buffer.data).toString()).jsonObject
            record(message["kind"]!!.jsonPrimitive.content, message["body"]!!.jsonObject)
            session.pendingCalls[message["requestId"]!!.jsonPrimitive.int]?.complete(JsonObject(emptyMap()))
            return true
        }
    }

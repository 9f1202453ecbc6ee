/*
 * Routes text messages from a WebRTC data channel to waiting requests and turns channel state
 * changes into the session's ready and failure signals. Replies are matched by requestId against
 * owner.listenerMap. A closed channel fails every pending listener and, if not yet completed,
 * ackState.
 */
package remote.session

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.DataChannel

internal class DataChannelObserver(private val owner: RemoteSession, private val dataChannel: DataChannel) : DataChannel.Observer {
    override fun onMessage(buffer: DataChannel.Buffer) {
        if (buffer.binary) return
        val data = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        // Text over 65,536 bytes, unparsable or non-object JSON, another message type, or a
        // missing or non-integer requestId is dropped silently.
        if (data.size > 65_536) return
        val json = runCatching {
            owner.messageCodec.parseToJsonElement(String(data, Charsets.UTF_8)).jsonObject
        }.getOrNull() ?: return
        if (json["type"]?.jsonPrimitive?.contentOrNull != "clipboard-image-result") return
        val id = json["requestId"]?.jsonPrimitive?.intOrNull ?: return
        // remove() makes a second reply with the same id a no-op.
        owner.listenerMap.remove(id)?.complete(json)
    }

    override fun onBufferedAmountChange(previousAmount: Long) = Unit

    override fun onStateChange() {
        if (dataChannel.state() == DataChannel.State.OPEN && !owner.ackState.isCompleted) owner.ackState.complete(Unit)
        if (dataChannel.state() == DataChannel.State.CLOSED) {
            val error = IllegalStateException("公网图片通道已断开")
            // Listeners are failed here but left in the map.
            owner.listenerMap.values.forEach { it.completeExceptionally(error) }
            if (!owner.ackState.isCompleted) owner.ackState.completeExceptionally(error)
        }
    }
}

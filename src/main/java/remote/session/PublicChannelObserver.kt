/*
 * Watches the public file-transfer data channel. It signals the session when the channel first
 * opens and fails the waiting answers when it closes. Each text reply is handed to the request
 * waiting for it, matched by request id.
 */
package remote.session

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.DataChannel

class PublicChannelObserver(val session: RemoteSession, val channel: DataChannel) : DataChannel.Observer {
    override fun onBufferedAmountChange(l: Long) = Unit

    override fun onStateChange() {
        // transferChannelOpen is completed once, on the first OPEN; later state changes leave it
        // alone.
        if (channel.state() == DataChannel.State.OPEN && !session.transferChannelOpen.isCompleted) session.transferChannelOpen.complete(Unit)
        if (channel.state() == DataChannel.State.CLOSED) {
            val cause = IllegalStateException("公网文件通道已断开")
            session.answers.values.forEach { deferred -> deferred.completeExceptionally(cause) }
            if (!session.transferChannelOpen.isCompleted) session.transferChannelOpen.completeExceptionally(cause)
        }
    }

    override fun onMessage(buffer: DataChannel.Buffer) {
        // Binary frames are ignored, and text payloads over 65,536 bytes are dropped before
        // parsing.
        if (buffer.binary) return
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        if (bytes.size > 65536) return
        val message = runCatching {
            session.messageCodec.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
        }.getOrNull() ?: return
        if (message["type"]?.jsonPrimitive?.contentOrNull != "public-transfer-response") return
        val requestId = message["requestId"]?.jsonPrimitive?.intOrNull ?: return
        // Removing the entry before completing it makes each answer one-shot, so an unknown or
        // repeated request id finds nothing and is ignored.
        session.answers.remove(requestId)?.complete(message)
    }
}

/*
 * Routes one control-channel reply to the session's waiting transfer. Payloads for a stale request
 * or another channel are dropped. Otherwise the reply is decoded with the request's binding and
 * completes the pending deferred when sequence and lane match. Any decode or check failure closes
 * the session's channels.
 */
package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.webrtc.DataChannel

internal class ChannelResponseHandler(
    private val scope: CoroutineScope,
    private val session: RemoteSessionController,
    private val request: Permit,
    private val dataChannel: DataChannel,
    private val payload: ByteArray,
) {
    fun handle() {
        val activeSession = session
        val activeRequest = request
        if (!activeSession.isCurrent(activeRequest) || activeSession.controlChannel !== dataChannel) return
        runCatching {
            val reply = ServiceMessages.decodeReply(payload, activeRequest.binding)
            val sequence = reply.getValue("sequence").jsonPrimitive.long
            // A sequence above lastReconnectAt throws, which closes the channels through
            // onFailure.
            check(sequence <= activeSession.lastReconnectAt)
            // The return leaves handle itself, so no channels are closed.
            val pendingTransfer = activeSession.pendingTransfer ?: return
            val pending = pendingTransfer.deferred

            // Replies for an older request are ignored.
            if (pendingTransfer.sequence != sequence) return

            val laneId = reply.getValue("lane").jsonPrimitive.content
            check(laneId == pendingTransfer.lane)

            val ok = reply.getValue("ok").jsonPrimitive.boolean
            if (ok) {
                pending.complete(reply.getValue("result").jsonObject)
            } else {
                // A refused reply fails only the waiting caller; the channels stay open.
                pending.completeExceptionally(IllegalStateException("文件或图片请求未完成，请重新连接后重试"))
            }
        }.onFailure {
                activeSession.closeChannels()
        }

    }
}

package remote.session

import app.account.PublicClipboardImageTransfer
import kotlinx.serialization.json.JsonObject
import org.webrtc.DataChannel

/**
 * Sends the clipboard image frames in their order on [channel], each through sendFrame's checks, after the channel's
 * buffer has drained below its high-water mark (waitForBufferDrained). Once the host has answered the request, the
 * frames still pending are not sent: the answer decides the transfer.
 */
internal suspend fun RemoteSession.sendClipboardTransfer(channel: DataChannel, transfer: PublicClipboardImageTransfer) {
    val requestId = transfer.binding.requestId
    for (frame in transfer.frames) {
        val drained = runCatching { channel.waitForBufferDrained(this, requestId) }
        if (listenerMap[requestId] == null) return
        drained.getOrThrow()
        sendFrame(channel, frame as JsonObject)
    }
}

package remote.session

import app.account.PublicClipboardImageTransfer
import kotlinx.serialization.json.JsonObject
import org.webrtc.DataChannel

/** Sends the clipboard image frames in their order on [channel], each through sendFrame's checks. */
internal suspend fun RemoteSession.sendClipboardTransfer(channel: DataChannel, transfer: PublicClipboardImageTransfer) {
    for (frame in transfer.frames) {
        sendFrame(channel, frame as JsonObject)
    }
}

/*
 * Sends each prepared clipboard-image frame in order through the peer's media source and checks
 * every reply. Before and after each request it runs ClipboardImageUploader.checkScreenUnchanged,
 * so a change of generation, active handle, source epoch or capture source aborts the send with an
 * exception. A reply is judged against the frame that was sent: only the commit frame may get a
 * wrapped "frame" result, and every other frame must get exactly {"accepted": true}.
 */
package remote.session

import app.account.ClipboardImageProtocol
import app.account.PublicClipboardImageBinding
import app.account.PublicClipboardImageTransfer
import app.session.Permit
import app.session.SessionController
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class ClipboardImageSender(
    private val frameSource: PublicClipboardImageTransfer,
    private val peer: SessionController,
    private val session: Permit,
    private val requestTimestamp: Long,
    private val sessionKey: PublicClipboardImageBinding,
    private val channelState: RemoteSession,
    private val generation: Int,
    private val captureSource: RemoteCaptureSource,
    private val progressCallback: (Int, Int) -> Unit,
) {
    suspend fun sendAll() {
        // Every frame is cast to JsonObject up front, so a non-object frame fails with
        // ClassCastException before any frame is sent.
        val totalFrames = frameSource.frames.map { it as JsonObject }
        for ((index, frame) in totalFrames.withIndex()) {
            // Checking both before and after the request also catches a screen change that happens
            // while the request is in flight.
            ClipboardImageUploader.checkScreenUnchanged(channelState, generation, peer, session, requestTimestamp, captureSource)
            val response = peer.requireMediaSource().dispatchRequest(session, "clipboard", frame, requestTimestamp)
            ClipboardImageUploader.checkScreenUnchanged(channelState, generation, peer, session, requestTimestamp, captureSource)
            validateResponse(response, frame)
            // Progress is 1-based: three frames report (1,3), (2,3), (3,3); an exception from the
            // callback is swallowed so it cannot abort the upload.
            runCatching { progressCallback(index + 1, totalFrames.size) }
        }
    }

    private fun validateResponse(response: JsonObject, frame: JsonObject) {
        // A reply whose only key is "frame" carries a parsed result; a non-null errorCode is
        // thrown through error(), and such a reply passes only for the commit frame.
        if (response.keys == setOf("frame")) {
            val data = ClipboardImageProtocol
            val result = data.parseResult(response.getValue("frame").jsonObject, sessionKey)
            result.errorCode?.let { error(it) }
            check(frame["type"] == JsonPrimitive("clipboard-image-commit"))
        } else {
            // Any other reply must equal exactly {"accepted": true} and must answer a non-commit
            // frame; an extra key fails the check.
            check(frame["type"] != JsonPrimitive("clipboard-image-commit") && response == buildJsonObject { put("accepted", true) }) {
                "图片发送回执无效"
            }
        }
    }
}

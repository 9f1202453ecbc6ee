/*
 * Guards and bounds the upload of one clipboard image. It checks that the remote screen is
 * unchanged, rejects an empty image, derives a timeout from the image size and runs
 * ClipboardImageSender inside withTimeout. The companion check is shared with the sender, which
 * repeats it around every frame.
 */
package remote.session

import app.account.PublicClipboardImageBinding
import app.account.PublicClipboardImageTransfer
import app.session.Permit
import app.session.SessionController
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import kotlinx.coroutines.withTimeout

internal class ClipboardImageUploader(
    private val imageBytes: ByteArray,
    private val channelState: RemoteSession,
    private val generation: Int,
    private val peer: SessionController,
    private val session: Permit,
    private val requestTimestamp: Long,
    private val captureSource: RemoteCaptureSource,
    private val clipboardSource: PublicClipboardImageTransfer,
    private val encoder: PublicClipboardImageBinding,
    private val progressCallback: (Int, Int) -> Unit,
) {
    companion object {
        /**
         * Throws IllegalStateException unless all conditions hold: same generation, same active
         * handle by identity, session.isExpired true, matching source epoch and same capture
         * source id.
         */
        fun checkScreenUnchanged(
            channelState: RemoteSession,
            generation: Int,
            peer: SessionController,
            session: Permit,
            requestTimestamp: Long,
            captureSource: RemoteCaptureSource,
        ) {
            check(channelState.generation.get() == generation && peer.getActiveHandle() === session && session.isExpired && peer.requireMediaSource().sessionStateFlow.value.sourceEpoch == requestTimestamp && channelState.captureSource?.id == captureSource.id) {
                "远程画面已改变，请重新发送图片"
            }
        }
    }

    suspend fun upload() {
        checkScreenUnchanged(channelState, generation, peer, session, requestTimestamp, captureSource)
        // The size check comes after the screen check, so an empty image on a changed screen
        // reports the screen change.
        require(imageBytes.size > 0) { "Clipboard image must not be empty." }
        // One second per 196608-character chunk of the Base64 length, plus five seconds.
        val chunkCount = ((imageBytes.size * 4L + 2L) / 3L + 196_607L) / 196_608L
        // Example: 1,000,000 bytes gives a Base64 length of 1,333,334, so 7 chunks and 12,000 ms,
        // raised to the 20,000 ms floor; the 60,000 ms cap applies from 55 chunks.
        val timeoutMs = (5_000L + chunkCount * 1_000L).coerceIn(20_000L, 60_000L)
        val sender = ClipboardImageSender(clipboardSource, peer, session, requestTimestamp, encoder, channelState, generation, captureSource, progressCallback)
        // On expiry withTimeout cancels sendAll and throws TimeoutCancellationException.
        withTimeout(timeoutMs) {
            sender.sendAll()
        }
    }
}

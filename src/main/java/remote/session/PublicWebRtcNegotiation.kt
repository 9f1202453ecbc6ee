/*
 * Runs the public WebRTC signaling call for one session answer. It ends the session when that call
 * fails, unless the failure is a cancellation or comes from a generation or peer that has since
 * been replaced.
 */
package remote.session

import app.remote.ui.ControllerTaskLambda
import java.util.concurrent.CancellationException
import org.webrtc.PeerConnection
import app.evlabex.SessionAnswer
import remote.signaling.SignalingClient
import remote.signaling.call

internal class PublicWebRtcNegotiation(
    private val controller: RemoteSession,
    private val generation: Int,
    private val peer: PeerConnection,
    private val client: SignalingClient,
    private val answer: SessionAnswer,
) {
    suspend operator fun invoke() {
        runCatching {
            client.call(answer.sessionId, ControllerTaskLambda(3, session = controller, connection = peer, generation = generation))
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // Checking both the generation and the peer identity means a late failure from an
            // abandoned attempt cannot end a newer session.
            if (generation != controller.generation.get() || peer !== controller.peerConnection) return@onFailure
            controller.endSession("PUBLIC FAILED", "公网 WebRTC 协商失败")
        }
    }
}

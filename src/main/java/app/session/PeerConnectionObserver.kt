/*
 * Turns WebRTC peer connection callbacks into work on the session controller. Each callback that
 * matters launches a coroutine in the session's scope and passes along the permit it was built
 * with, so the callback itself returns at once. The remaining callbacks do nothing.
 */
package app.session

import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoTrack

class PeerConnectionObserver(
    private val session: RemoteSessionController,
    private val sink: Permit,
) : PeerConnection.Observer {
    override fun onIceCandidate(value: IceCandidate) {
        // Candidates whose SDP text fails the validator's check are dropped without being
        // forwarded.
        if (!SessionValidator.isUsableCandidate(value.sdp)) return
        session.scope.launch { session.forwardIceCandidate(sink, value) }
    }

    override fun onIceGatheringChange(value: PeerConnection.IceGatheringState) {
        session.scope.launch { session.notifyIceGatheringComplete(sink, value) }
    }

    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
        // Only video tracks are attached; any other kind of track ends the callback here.
        val track = receiver.track() as? VideoTrack ?: return
        session.scope.launch { session.attachVideoTrack(sink, track) }
    }

    override fun onDataChannel(value: DataChannel) {
        // Data channels opened by the remote peer are closed at once and never used.
        value.close()
    }

    override fun onConnectionChange(value: PeerConnection.PeerConnectionState) {
        session.scope.launch { session.setPcState(sink, value) }
    }

    override fun onSignalingChange(value: PeerConnection.SignalingState) {}
    override fun onIceConnectionChange(value: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceCandidatesRemoved(value: Array<out IceCandidate>) {}
    override fun onAddStream(value: MediaStream) {}
    override fun onRemoveStream(value: MediaStream) {}
    override fun onRenegotiationNeeded() {}
}

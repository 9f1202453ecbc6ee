/*
 * Adapts WebRTC PeerConnection.Observer callbacks to a PeerConnectionObserver listener. Only ICE
 * gathering, ICE candidates, added tracks and connection state changes are forwarded, and the
 * other callbacks are ignored. Any data channel the remote side opens is closed. While listener is
 * null, forwarded events are dropped.
 */
package app.session

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

class PeerObserver : PeerConnection.Observer {
    // Receives the callbacks that the session handles; null while nobody listens.
    @Volatile
    var listener: PeerConnectionObserver? = null

    override fun onSignalingChange(value: PeerConnection.SignalingState) = Unit

    override fun onIceConnectionChange(value: PeerConnection.IceConnectionState) = Unit

    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

    override fun onIceGatheringChange(value: PeerConnection.IceGatheringState) {
        // The safe call reads the volatile listener once, so a listener cleared on another thread
        // is either called or skipped, never dereferenced as null.
        listener?.onIceGatheringChange(value)
    }

    override fun onIceCandidate(value: IceCandidate) {
        listener?.onIceCandidate(value)
    }

    override fun onIceCandidatesRemoved(value: Array<out IceCandidate>) = Unit

    override fun onAddStream(value: MediaStream) = Unit

    override fun onRemoveStream(value: MediaStream) = Unit

    override fun onDataChannel(value: DataChannel) {
        if (listener == null) {
            value.close()
        } else {
            value.close()
        }
    }

    override fun onRenegotiationNeeded() = Unit

    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
        listener?.onAddTrack(receiver, streams)
    }

    override fun onConnectionChange(value: PeerConnection.PeerConnectionState) {
        listener?.onConnectionChange(value)
    }
}

/*
 * Bundles one WebRTC peer connection with its observer, control DataChannel, ICE transport owner
 * and generated SessionDescription, plus caller and polite roles and creation and last-seen times.
 */
package app.session

import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription

internal class PeerSession(
    val createdAt: Long,
    val isCaller: Boolean,
    val isPolite: Boolean,
    val peerConnection: PeerConnection,
    val observer: PeerObserver,
    val controlChannel: DataChannel,
    val iceOwner: PeerConnectionFactory.IceTransportOwner,
    val receiveLevel: String,
    val generatedDescription: SessionDescription,
    val closed: Boolean?,
    val lastSeen: Long,
)

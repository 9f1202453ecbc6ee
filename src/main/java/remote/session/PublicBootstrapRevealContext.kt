/*
 * Bundles the peer connection, data channel, lease, binding pool, and active media line and track
 * for one session generation.
 */
package remote.session

import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

internal data class PublicBootstrapRevealContext(
    val generation: Int,
    val peer: PeerConnection,
    val channel: DataChannel,
    val lease: EvlaBexGrantLease,
    val pool: FrameBindingPool,
    val activeMediaMid: String,
    val activeTrack: VideoTrack,
)

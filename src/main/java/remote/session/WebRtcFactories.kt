/*
 * Bundles one shared EGL context with the two peer connection factories built on it.
 */
package remote.session

import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

data class Holder(
    val eglBase: EglBase,
    val defaultFactory: PeerConnectionFactory,
    val publicPhysicalFactory: PeerConnectionFactory,
)

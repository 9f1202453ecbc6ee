/*
 * Holds an immutable snapshot of a remote video session's visible state: the source and sources
 * offered, transport, status text, connection and control flags, the video track, and grant and
 * error details. Updates replace the whole value through copy. Defaults describe a fresh session:
 * status "NO SIGNAL", nothing connected, sourceEpoch 1 and no sources listed.
 */
package remote.session

import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import org.webrtc.VideoTrack

data class RemoteMediaState(
    val appliedMediaProfile: RemoteMediaProfile? = null,
    val source: RemoteCaptureSource? = null,
    val transport: String? = null,
    val status: String = "NO SIGNAL",
    val connected: Boolean = false,
    val transportRecovering: Boolean = false,
    val controlReady: Boolean = false,
    val videoTrack: VideoTrack? = null,
    val decodedFirstFrame: Boolean = false,
    val awaitingSourceSelection: Boolean = false,
    val publicSources: List<RemoteCaptureSource> = emptyList(),
    val sourceEpoch: Long = 1,
    val sourceUnavailable: Boolean = false,
    val grantExpiresAt: String? = null,
    val error: String? = null,
    val connectingStep: Int = 0,
    val firstFrameAtElapsedMs: Long? = null,
) {
    /** The same state without the applied media profile (for Java callers, which cannot call copy with defaults). */
    fun withoutAppliedProfile(): RemoteMediaState = copy(appliedMediaProfile = null)
}

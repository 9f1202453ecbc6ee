/*
 * Marks a remote session's first decoded video frame by updating the session's media state once,
 * and only while this sink's generation, source id and track still match the session.
 */
package remote.session

import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class KernelVideoSink(
    private val generation: Int,
    private val session: RemoteSession,
    private val sourceId: String,
    private val track: VideoTrack
) : VideoSink {
    override fun onFrame(frame: VideoFrame) {
        with(session) {
            // Frames from a stale generation, source or track are ignored.
            if (this@KernelVideoSink.generation != this@KernelVideoSink.session.generation.get()) return
            if (captureSource?.id != sourceId || videoTrack !== track) return
            val state = mediaState.value
            // Only the first matching frame changes state; every later frame returns here, so
            // status, flag and track are not rewritten per frame.
            if (state.decodedFirstFrame) return
            val nextStatus = if (state.controlReady) "VIDEO + CONTROL" else "VIDEO CONNECTED"
            mediaState.value = state.copy(
                status = nextStatus,
                decodedFirstFrame = true,
                videoTrack = track
            )
        }
    }
}

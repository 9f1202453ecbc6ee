package app.remote.ui

import app.session.RemoteSessionController
import app.session.SessionController
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import remote.session.RemoteSession

// The names VideoSinkDisposer reads, pointed at the members that hold them.

/** The kernel media path as the video view detaches from it: the kernel's video track carries the view's sink. */
internal object P2pRuntime {
    fun poolRemoveSink(pool: VideoTrack, sink: VideoSink) = pool.removeSink(sink)
}

/** The remote session's kernel connection as the video view reads it (VideoSinkDisposer): [connection] under [lock]. */
class PeerClient(private val session: RemoteSession) {
    /** The lock the session's connection fields are read under ([RemoteSession.stateLock]). */
    val lock: Any get() = session.stateLock

    /** The kernel session of the live connection ([RemoteSession.session]); null on the LAN path. */
    val connection: SessionController? get() = session.session
}

/** The kernel's media side; throws while none is bound. */
internal fun SessionController.mediaSource(): RemoteSessionController = requireMediaSource()

/** The track that the kernel's media source delivers frames on. */
internal val RemoteSessionController.pool: VideoTrack? get() = remoteVideoTrack

package remote.session

import app.compare.TimedSession
import app.remote.ui.FrameSinkCoroutine
import app.session.ControllerState
import app.session.StatsAndFrameSink
import app.state.StateHolder
import app.storage.IdentityJsonStore
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class RemoteSession(
    val stateFlow: StateHolder<SetDeliveryPreferenceContinuation>,
    val ackCounter: AtomicInteger,
    val messageCodec: IdentityJsonStore,
) {
    val stateLock = TimedSession()
    var session: ControllerState? = null
    var sessionId: String? = null

    // Passes the sink on only while the active handle belongs to this session and the track is still the current one;
    // failures are swallowed.
    suspend fun attachVideoSink(track: VideoTrack, sink: VideoSink) {
        // The checks run as one snapshot under stateLock, and the suspending call below stays
        // outside it, since a synchronized block cannot suspend.
        val active = synchronized(stateLock) {
            val current = session
            val handle = current?.getActiveHandle()
            // The track is compared by reference, so a different track instance is refused even if
            // it is equal.
            if (current != null && handle != null &&
                sessionId == handle.binding.sessionId && stateFlow.value.videoTrack === track
            ) {
                Pair(current, handle)
            } else {
                null
            }
        } ?: return
        val (controller, handle) = active
        runCatching {
            val mediaSource = controller.requireMediaSource()
            val handleId = handle.binding.handleId
            withContext(mediaSource.ioDispatcher, FrameSinkCoroutine(mediaSource, handleId, track, sink, null, 1))
        }
    }

    // Waits up to five seconds for the sink to report a frame; the sink is removed in every case.
    suspend fun awaitFirstFrame(track: VideoTrack) {
        val deferred = CompletableDeferred<Unit>()
        val sink = StatsAndFrameSink(deferred)
        // The sink is attached before waiting, and await returns at once if a frame already
        // completed the deferred.
        track.addSink(sink)
        try {
            // On timeout this throws TimeoutCancellationException to the caller rather than
            // returning normally.
            withTimeout(5000L) { deferred.await() }
        } finally {
            track.removeSink(sink)
        }
    }
}

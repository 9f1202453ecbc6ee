package app.controller.actions

import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope
import org.webrtc.VideoTrack

/**
 * The block that ControllerAction kind 6 launches when the renderer gets a video track: it hands [track] to the remote
 * session under [generation] (the elapsed-realtime stamp of the attach) and refreshes the controller header while that
 * track is still the session's current one. The same job as app/remote/ui/ControllerCoroutine.kt's private
 * onVideoTrackAttached, which this class can't reach (the name ControllerCoroutine in app.remote.ui is claimed by h14).
 */
class ControllerCoroutine(
    val viewModel: ControllerViewModel,
    val track: VideoTrack,
    val generation: Long,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val session = viewModel.remoteSession
        session.attachTrack(track, generation.toInt(), session.sessionId.orEmpty())
        if (session.mediaState.value.videoTrack == track) {
            viewModel.currentMode = viewModel.controllerHeaderTitle()
            viewModel.syncCurrentSession()
        }
    }
}

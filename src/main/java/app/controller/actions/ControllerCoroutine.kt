package app.controller.actions

import app.remote.ui.onVideoTrackAttached
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope
import org.webrtc.VideoTrack

/**
 * The block that ControllerAction kind 6 launches when the renderer gets a video track: it hands [track] to the remote
 * session under [generation] (the elapsed-realtime stamp of the attach) and refreshes the controller header while that
 * track is still the session's current one (app/remote/ui/ControllerCoroutine.kt's onVideoTrackAttached).
 */
class ControllerCoroutine(
    val viewModel: ControllerViewModel,
    val track: VideoTrack,
    val generation: Long,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.onVideoTrackAttached(track, generation)
}

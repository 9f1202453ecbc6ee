/*
 * Detaches a frame sink from its video track when a Compose effect is disposed. For a surface it
 * also cancels the posted runnable and holder callback, then removes the sink from the media
 * source's pool on that source's scope.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import androidx.compose.runtime.DisposableEffectResult
import app.task.IndexedRunnable
import kotlinx.coroutines.launch
import org.webrtc.VideoTrack

internal class VideoSinkDisposer(
    private val isSurface: Boolean,
    private val surfaceView: FrameRenderView,
    private val pendingRunnable: IndexedRunnable,
    private val surfaceCallback: VideoSurfaceCallback,
    private val viewModel: ControllerViewModel,
    private val sink: VideoFrameSink,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        val frameSink = sink
        val view = surfaceView
        if (isSurface) {
            view.removeCallbacks(pendingRunnable)
            view.holder.removeCallback(surfaceCallback)
            track.removeSink(frameSink)
            val client = viewModel.peerClient
            runCatching {
                // Reads the connection under the client's lock; a null connection skips the pool
                // step, and any thrown failure is swallowed so dispose returns normally.
                val connection = synchronized(client.lock) { client.connection }
                if (connection != null) {
                    val source = connection.mediaSource()
                    runCatching {
                        source.scope.launch { source.pool?.let { p -> P2pRuntime.poolRemoveSink(p, frameSink) } }
                    }
                }
            }
        } else {
            track.removeSink(frameSink)
        }
    }
}

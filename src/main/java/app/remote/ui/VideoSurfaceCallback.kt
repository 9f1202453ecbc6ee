/*
 * Adds the sink to the WebRTC video track the first time a surface is created. The shared started
 * flag keeps later surface creations from adding it again, and surface size changes and
 * destruction are ignored.
 */
package app.remote.ui

import android.view.SurfaceHolder
import androidx.lifecycle.viewModelScope
import com.obdavan.remote.controller.ControllerViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.webrtc.VideoTrack

internal class VideoSurfaceCallback(
    private val started: Ref.BooleanRef,
    private val viewModel: ControllerViewModel,
    private val videoTrack: VideoTrack,
    private val sink: VideoFrameSink,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (started.element) return
        started.element = true
        // The sink is added inside a coroutine on the view model's scope.
        viewModel.viewModelScope.launch {
            videoTrack.addSink(sink)
        }
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
}

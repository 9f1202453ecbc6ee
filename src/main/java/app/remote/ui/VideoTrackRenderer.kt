package app.remote.ui

import android.content.Context
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import remote.session.WebRtcFactoryProvider

class VideoTrackRenderer(context: Context, val videoTrack: VideoTrack) {

    // Cleared by DisposableAction after release, so a second dispose releases nothing.
    @JvmField var renderer: SurfaceViewRenderer?

    init {
        val renderer = FrameRenderView(context)
        // The renderer is set up with the shared EGL context during construction; videoTrack is
        // only held.
        renderer.init(
            WebRtcFactoryProvider.getEglBaseContext(context),
            renderer.rendererEvents,
        )
        this.renderer = renderer
    }
}

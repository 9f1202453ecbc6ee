package app.remote.ui

import android.content.Context
import remote.session.SurfaceTransform
import remote.session.WebRtcFactoryProvider

/**
 * The video view of one remote stream: a FrameRenderView (an org.webrtc SurfaceViewRenderer) made on first use and
 * set up with the shared EGL context, as VideoTrackRenderer does. RemoteBoxContent keys its hosted view on the handle,
 * so a new handle gives a new view.
 */
class SurfaceHandle {
    @JvmField var view: FrameRenderView? = null

    /** The transform last applied to [view] by ViewportUpdate. */
    @JvmField var appliedTransform: SurfaceTransform? = null

    fun obtain(context: Context): FrameRenderView = view ?: FrameRenderView(context).also {
        it.init(WebRtcFactoryProvider.getEglBaseContext(context), it.rendererEvents)
        view = it
    }
}

package app.remote.ui

import android.content.Context
import android.graphics.Rect
import com.obdavan.remote.controller.ControllerViewModel
import remote.session.SurfaceBufferSize

/**
 * The remote video's surface in the controller panel: it keeps the session's frame sink ([videoSession]) told the
 * size frames are wanted at, the latest [bufferSize] fitted to the box, and reports the rect the video is drawn in
 * through [onFrameEvent]. Guess: the callers show only these inputs; the sink's delegate (the renderer) draws.
 */
class ControllerActivityPanelSurface(
    val videoSession: VideoFrameSink,
    val viewModel: ControllerViewModel,
    val context: Context,
    private val bufferSize: () -> SurfaceBufferSize,
    private val onFrameEvent: (Any?) -> Unit,
) {
    private var videoBounds: Rect? = null

    /** After each composition: the buffer size fitted within the box becomes the sink's target size. */
    fun onBoxSize(maxWidth: Int, maxHeight: Int) {
        val size = bufferSize().fitWithin(maxWidth, maxHeight)
        if (size.width > 0 && size.height > 0) videoSession.updateTargetSize(size.width, size.height)
    }

    /** The rect the video is drawn in changed: it is reported once per change. */
    fun onVideoBounds(bounds: Rect) {
        if (bounds == videoBounds) return
        videoBounds = Rect(bounds)
        onFrameEvent(bounds)
    }
}

package remote.layout

import app.pointer.FitMode
import app.pointer.PointerHelper
import kotlin.math.roundToInt
import remote.session.ViewportRect
import remote.session.ViewportState

/**
 * Where a video of [videoWidth] x [videoHeight] pixels is drawn in a view of [viewWidth] x [viewHeight] pixels, at the
 * zoom [state] and [fitMode]: PointerHelper.computeViewportRect, taking the sizes as the callers hold them (doubles).
 * An empty video or view gives an empty rect at the origin.
 */
fun fitViewport(
    state: ViewportState,
    videoWidth: Double,
    videoHeight: Double,
    viewWidth: Double,
    viewHeight: Double,
    fitMode: FitMode,
): ViewportRect {
    if (!(videoWidth > 0.0 && videoHeight > 0.0 && viewWidth > 0.0 && viewHeight > 0.0)) {
        return ViewportRect(0.0, 0.0, 0.0, 0.0)
    }
    return PointerHelper.computeViewportRect(
        state,
        viewWidth.roundToInt(),
        viewHeight.roundToInt(),
        videoWidth.roundToInt(),
        videoHeight.roundToInt(),
        fitMode,
    )
}

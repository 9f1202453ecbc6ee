package remote.scaling

import app.pointer.FitMode
import remote.layout.fitViewport
import remote.session.ViewportRect
import remote.session.ViewportState

/**
 * [rect], a viewport drawn for a video of [oldWidth] x [oldHeight], carried over to a video of [newWidth] x
 * [newHeight] in a view of [viewWidth] x [viewHeight]: the zoom relative to the fitted size and the view point at the
 * centre of the view (as a fraction of the video) are kept. Guess: the callers say only "rescale"; without an old
 * size or fit it gives the fresh fit of the new video.
 */
fun rescaleViewport(
    rect: ViewportRect,
    oldWidth: Double,
    oldHeight: Double,
    newWidth: Double,
    newHeight: Double,
    viewWidth: Double,
    viewHeight: Double,
): ViewportRect {
    val newFit = fitViewport(ViewportState(), newWidth, newHeight, viewWidth, viewHeight, FitMode.FIT)
    val oldFit = fitViewport(ViewportState(), oldWidth, oldHeight, viewWidth, viewHeight, FitMode.FIT)
    if (!(oldFit.width > 0.0) || !(rect.width > 0.0) || !(rect.height > 0.0) || !(newFit.width > 0.0)) return newFit
    val zoom = rect.width / oldFit.width
    val centreX = (viewWidth / 2.0 - rect.x) / rect.width
    val centreY = (viewHeight / 2.0 - rect.y) / rect.height
    val width = newFit.width * zoom
    val height = newFit.height * zoom
    return ViewportRect(viewWidth / 2.0 - centreX * width, viewHeight / 2.0 - centreY * height, width, height)
}

package remote.region

import app.session.RemoteRegion
import remote.layout.fitViewport
import remote.session.ViewportRect
import remote.session.ViewportState
import app.pointer.FitMode

/**
 * The viewport that shows the host's [region] (an application window, in the coordinates of its
 * screenWidth x screenHeight screen) as large as it fits in the view ([viewWidth] x [viewHeight]), centred, while the
 * whole video ([videoWidth] x [videoHeight], the screen as streamed) is drawn around it. Guess: the callers only say
 * "refit from that region"; a region or video without size falls back to fitting the whole video.
 */
fun regionViewport(region: RemoteRegion, videoWidth: Int, videoHeight: Int, viewWidth: Int, viewHeight: Int): ViewportRect {
    val whole = fitViewport(
        ViewportState(), videoWidth.toDouble(), videoHeight.toDouble(), viewWidth.toDouble(), viewHeight.toDouble(), FitMode.FIT,
    )
    if (region.width <= 0 || region.height <= 0 || region.screenWidth <= 0 || region.screenHeight <= 0 ||
        videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0
    ) {
        return whole
    }
    // Region size in video pixels, then the scale (view pixels per video pixel) that fits it in the view.
    val toVideoX = videoWidth.toDouble() / region.screenWidth
    val toVideoY = videoHeight.toDouble() / region.screenHeight
    val regionWidth = region.width * toVideoX
    val regionHeight = region.height * toVideoY
    val scale = minOf(viewWidth / regionWidth, viewHeight / regionHeight)
    val width = videoWidth * scale
    val height = videoHeight * scale
    val x = (viewWidth - regionWidth * scale) / 2.0 - region.x * toVideoX * scale
    val y = (viewHeight - regionHeight * scale) / 2.0 - region.y * toVideoY * scale
    return ViewportRect(x, y, width, height)
}

package remote.layout

import app.pointer.FitMode
import app.pointer.PointerHelper
import kotlin.math.roundToInt
import remote.session.SurfaceBufferSize
import remote.session.SurfaceTransform
import remote.session.TileGridFactory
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

/**
 * Where the video buffer ([bufferSize]) is drawn in a box of [boxWidth] x [boxHeight] pixels whose bottom [inset]
 * pixels are covered (e.g. by the keyboard), at [rotation] (quarter turns 0..3, or degrees), fitted by [scaleMode].
 * Guess: an odd quarter turn swaps the buffer's sides; the inset only shortens the box.
 */
fun fitViewport(
    bufferSize: SurfaceBufferSize,
    boxWidth: Double,
    boxHeight: Double,
    inset: Double,
    rotation: Int,
    scaleMode: FitMode,
): ViewportRect {
    val quarterTurns = if (rotation in 0..3) rotation else rotation / 90
    val turned = quarterTurns % 2 != 0
    val videoWidth = (if (turned) bufferSize.height else bufferSize.width).toDouble()
    val videoHeight = (if (turned) bufferSize.width else bufferSize.height).toDouble()
    return fitViewport(
        ViewportState(), videoWidth, videoHeight, boxWidth, (boxHeight - inset.coerceAtLeast(0.0)), scaleMode,
    )
}

/**
 * How the hosted video view is scaled, moved and clipped so that the picture fitted at [viewport] shows at [target]
 * in a box of [boxWidth] x [boxHeight]: TileGridFactory.buildTileLayout with the fitted size as the buffer. Guess:
 * [state] (the zoom) is already in [target]; the caller passes it so that a zoom change rebuilds the transform.
 */
@Suppress("UNUSED_PARAMETER")
fun surfaceTransform(
    viewport: ViewportRect,
    target: ViewportRect,
    boxWidth: Double,
    boxHeight: Double,
    state: ViewportState,
): SurfaceTransform = TileGridFactory.buildTileLayout(
    target,
    viewport,
    boxWidth,
    boxHeight,
    SurfaceBufferSize(viewport.width.roundToInt(), viewport.height.roundToInt()),
)

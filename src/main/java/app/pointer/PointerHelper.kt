package app.pointer

import remote.session.NormalizedPointer
import remote.session.ViewportRect
import remote.session.ViewportState

/** Maps touches on the remote video to the host's normalized pointer coordinates. */
object PointerHelper {
    /**
     * The normalized pointer of a touch at ([x], [y]) (view pixels) on the video drawn in [rect] (view pixels), or
     * null when there is no rect, it is empty, or the touch falls outside it, e.g. on the letterbox bars. Edges
     * count as inside: x = rect.x gives 0.0, x = rect.x + rect.width gives 1.0.
     */
    @JvmStatic
    fun hitTestAt(x: Double, y: Double, rect: ViewportRect?): NormalizedPointer? {
        if (rect == null || !(rect.width > 0.0) || !(rect.height > 0.0)) return null
        val normalizedX = (x - rect.x) / rect.width
        val normalizedY = (y - rect.y) / rect.height
        if (normalizedX !in 0.0..1.0 || normalizedY !in 0.0..1.0) return null
        return NormalizedPointer(normalizedX, normalizedY)
    }

    /**
     * [state] within its bounds: scale 1.0 to 3.0 and both positions 0.0 to 1.0; a value that is not finite takes
     * its default (ViewportState()).
     */
    @JvmStatic
    fun clampViewport(state: ViewportState): ViewportState {
        val scale = state.scale.takeIf { it.isFinite() }?.coerceIn(1.0, 3.0) ?: 1.0
        fun position(value: Double) = value.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.5
        return ViewportState(scale, position(state.horizontalPosition), position(state.verticalPosition))
    }

    /**
     * Where the video ([videoWidth] x [videoHeight] pixels) is drawn in the view ([viewWidth] x [viewHeight]), in
     * view pixels: fitted ([FitMode.FIT]) or filling the view ([FitMode.FILL]), times the zoom [state]'s scale. An
     * axis that overflows the view is panned by its position (0.0 shows its start, 1.0 its end); an axis that fits
     * is centred.
     */
    @JvmStatic
    fun computeViewportRect(
        state: ViewportState,
        viewWidth: Int,
        viewHeight: Int,
        videoWidth: Int,
        videoHeight: Int,
        fitMode: FitMode,
    ): ViewportRect {
        val ratioX = viewWidth.toDouble() / videoWidth
        val ratioY = viewHeight.toDouble() / videoHeight
        val base = if (fitMode == FitMode.FIT) minOf(ratioX, ratioY) else maxOf(ratioX, ratioY)
        val width = videoWidth * base * state.scale
        val height = videoHeight * base * state.scale
        fun offset(view: Int, size: Double, position: Double) =
            if (size > view) -(size - view) * position else (view - size) / 2.0
        return ViewportRect(
            offset(viewWidth, width, state.horizontalPosition),
            offset(viewHeight, height, state.verticalPosition),
            width,
            height,
        )
    }
}

/*
 * Converts a viewport into buffer-pixel scale factors and a pixel rectangle covering the clamped
 * region. The result is packed into a SurfaceTransform along with the buffer size and viewport
 * origin.
 */
package remote.session

import geometry.clampTo
import kotlin.math.roundToInt

internal object TileGridFactory {
    fun buildTileLayout(
        viewport: ViewportRect,
        base: ViewportRect,
        boundWidth: Double,
        boundHeight: Double,
        buffer: SurfaceBufferSize
    ): SurfaceTransform {
        // A buffer dimension of zero or less falls back to the rounded base size, with a minimum
        // of 1, so the scale division never uses zero.
        val bufferWidth = if (buffer.width <= 0) base.width.roundToInt().takeIf { it >= 1 } ?: 1 else buffer.width
        val bufferHeight = if (buffer.height <= 0) base.height.roundToInt().takeIf { it >= 1 } ?: 1 else buffer.height
        // A viewport 1080 wide over a 540-pixel buffer gives scale 2, and widths under 1.0 are
        // treated as 1.0.
        val scaleX = (if (viewport.width < 1.0) 1.0 else viewport.width) / bufferWidth
        val scaleY = (if (viewport.height < 1.0) 1.0 else viewport.height) / bufferHeight
        val clamped = clampTo(boundWidth, boundHeight, viewport)
        val clampedY = clamped.y
        val clampedX = clamped.x
        // Flooring the start and ceiling the end cover partly hit pixels. With scale 2, x 3 and
        // width 8, left is 1 and right is ceil(5.5), which is 6, and both are kept within the
        // buffer.
        val left = kotlin.math.floor(clampedX / scaleX).toInt().coerceIn(0, bufferWidth)
        val top = kotlin.math.floor(clampedY / scaleY).toInt().coerceIn(0, bufferHeight)
        val right = kotlin.math.ceil((clamped.width + clampedX) / scaleX).toInt().coerceIn(0, bufferWidth)
        val bottom = kotlin.math.ceil((clamped.height + clampedY) / scaleY).toInt().coerceIn(0, bufferHeight)
        return SurfaceTransform(
            bufferWidth,
            bufferHeight,
            viewport.x.toFloat(),
            viewport.y.toFloat(),
            scaleX.toFloat(),
            scaleY.toFloat(),
            left,
            top,
            right,
            bottom
        )
    }
}

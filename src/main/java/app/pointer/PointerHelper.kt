package app.pointer

import remote.session.NormalizedPointer
import remote.session.ViewportRect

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
}

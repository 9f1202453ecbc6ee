package geometry

import remote.session.ViewportRect

/**
 * The part of [rect] that shows inside the 0..[boundWidth] × 0..[boundHeight] bounds, in the
 * rect's own coordinates (its origin at 0,0): a rect starting 100 left of the bounds gives x 100.
 * A rect wholly outside gives an empty rect at the nearest edge.
 */
fun clampTo(boundWidth: Double, boundHeight: Double, rect: ViewportRect): ViewportRect {
    val left = (-rect.x).coerceIn(0.0, rect.width.coerceAtLeast(0.0))
    val top = (-rect.y).coerceIn(0.0, rect.height.coerceAtLeast(0.0))
    val right = (boundWidth - rect.x).coerceIn(left, rect.width.coerceAtLeast(left))
    val bottom = (boundHeight - rect.y).coerceIn(top, rect.height.coerceAtLeast(top))
    return ViewportRect(left, top, right - left, bottom - top)
}

/*
 * One gesture: kind, point, delta defaulting to zero, factor to one.
 */
package remote.session

data class Action(val kind: GestureType, val point: Point, val delta: Point = Point(0.0, 0.0), val factor: Double = 1.0)

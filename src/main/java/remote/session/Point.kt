package remote.session

/**
 * An immutable 2D point or vector; subtraction gives the displacement and magnitude gives its
 * length.
 */
data class Point(val x: Double, val y: Double) {
    operator fun minus(other: Point) = Point(x - other.x, y - other.y)
    fun magnitude() = Math.hypot(x, y)
}

package app.ui

/** Value type: two boxes are equal only when all four coordinates compare equal (Kotlin form of BoxBounds.java). */
data class BoxBounds(
    @JvmField val x: Double,
    @JvmField val y: Double,
    @JvmField val width: Double,
    @JvmField val height: Double,
) {
    override fun toString(): String = "Box(x=$x, y=$y, width=$width, height=$height)"
}

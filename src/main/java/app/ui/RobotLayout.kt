package app.ui

/**
 * Intro layout in scaled units (ViewportState.computeLayout): the view size, the spacing unit,
 * the box size and gap, the box's start and end positions, and the wordmark's position and size.
 */
data class RobotLayout(
    val viewWidth: Double,
    val viewHeight: Double,
    val isWide: Boolean,
    val unit: Double,
    val boxSize: Double,
    val gap: Double,
    val startBox: BoxBounds,
    val endBox: BoxBounds,
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
)

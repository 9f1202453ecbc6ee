package app.ui

/**
 * One frame of the intro animation (ViewportState.computeState): the box, the two shade ramps, the
 * two strokes with their alphas, the content alpha, the feature fades and offset, and whether the
 * animation has reached its end.
 */
data class RobotFrame(
    val frame: BoxBounds,
    val primaryShade: Double,
    val secondaryShade: Double,
    val firstStroke: WordOffset,
    val markAlpha: Double,
    val secondAlpha: Double,
    val secondStroke: WordOffset,
    val contentAlpha: Double,
    val upperFeatureState: Double,
    val featureOffset: Double,
    val lowerFeatureState: Double,
    val finished: Boolean,
)

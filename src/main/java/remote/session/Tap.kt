package remote.session

/**
 * Pairs a tap's position with its caller-supplied time.
 */
data class Tap(val point: Point, val time: Long)

package app.support

/** Small numeric helpers of the desktop sound front end (SignatureEngine). */
object MathUtils {
    /** [value] limited to [min]..[max]; the jitter buffer's target depth stays within 0..8 this way. */
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)
}

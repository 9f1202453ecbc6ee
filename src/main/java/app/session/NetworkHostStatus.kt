/*
 * Encoder and capture health as reported by the host, with each field nullable.
 */
package app.session

/** Encoder and capture health reported by the host. */
data class NetworkHostStatus(
    val encoder: String?,
    val encoderHardware: Boolean?,
    val capture: String?,
    val width: Double?,
    val height: Double?,
    val encodeMs: Double?,
    val sendQueueMs: Double?,
    val captureAgeMs: Double?,
) {
    companion object {
        /**
         * Every field is null here.
         */
        val EMPTY = NetworkHostStatus(null, null, null, null, null, null, null, null)
    }
}

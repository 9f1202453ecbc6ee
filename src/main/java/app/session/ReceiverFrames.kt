package app.session

/**
 * Frame counts of the inbound video over one stats window ([windowMs] since the previous sample): frames received,
 * decoded, and discarded (frozen or dropped), as RtcStatsCollector takes them from two samples.
 */
data class ReceiverFrames(
    val windowMs: Long,
    val receivedFrames: Double,
    val decodedFrames: Double,
    val discardedFrames: Double,
)

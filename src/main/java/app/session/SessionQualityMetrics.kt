/*
 * Summary of one session's quality; each nullable field is null when no valid sample fed it.
 */
package app.session

data class SessionQualityMetrics(
    val route: String,
    val firstFrameAtMs: Long?,
    val rttAvgMs: Long?,
    val rttP90Ms: Long?,
    val fpsAvg: Double?,
    val bitrateKbpsAvg: Long?,
    val lossPercent: Double?,
    val frameDelayMsAvg: Long?,
    val resolutions: Set<String>,
)

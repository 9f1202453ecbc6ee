/*
 * Pairs named scalar tunables with per-level bitrate rows in kilobits per second.
 */
package app.session

data class SessionAdaptiveTunables(
    val scalars: Map<String, Double>,
    val levelBitratesKbps: Map<String, SessionTunableLevelRows>,
)

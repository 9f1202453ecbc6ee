package app.account

/** One latency sample of a remote session's media path; schemaVersion is fixed at 1 and renderQueueMs at 0.0. */
data class RemoteLatencySample(
    val sessionId: String,
    val routeProfileId: String,
    val captureAgeMs: Double,
    val encodeMs: Double,
    val videoQueueMs: Double,
    val rttMs: Double,
    val jitterMs: Double,
    val packetLossRatio: Double,
    val jitterBufferMs: Double,
    val decodeMs: Double,
    val inputRttMs: Double,
    val bitrateKbps: Double,
    val renderedFps: Double,
    val sampledAt: String,
) {
    val schemaVersion: Int get() = 1
    val renderQueueMs: Double get() = 0.0
}

/** The latency a route may reach at the 95th percentile; localProcessingP95Ms is fixed at 55.0 ms. */
data class RemoteLatencyBudget(
    val glassToGlassP95Ms: Double,
    val inputRoundTripP95Ms: Double,
    val maximumQueuedVideoMs: Double,
) {
    val localProcessingP95Ms: Double get() = 55.0
}

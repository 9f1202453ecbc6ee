package remote.session

import app.account.RemoteLatencyBudget
import app.account.RemoteLatencySample
import java.time.Instant

/**
 * The latency budgets of the two media routes ("lan-direct", "turn-relay") and the checks a latency sample rests on
 * (StatsDeliveryHandler). The budget values are guesses.
 */
internal object LatencyBudgets {
    val routeBudgets: Map<String, RemoteLatencyBudget> = mapOf(
        "lan-direct" to RemoteLatencyBudget(80.0, 40.0, 50.0),
        "turn-relay" to RemoteLatencyBudget(150.0, 120.0, 80.0),
    )

    fun fail(reason: String): Nothing = throw IllegalArgumentException(reason)

    fun parseTimestamp(value: String): Instant? = runCatching { Instant.parse(value) }.getOrNull()

    /** A sample must name a known route and carry finite, non-negative values. */
    fun validate(sample: RemoteLatencySample) {
        val values = listOf(
            sample.captureAgeMs, sample.encodeMs, sample.videoQueueMs, sample.rttMs, sample.jitterMs,
            sample.packetLossRatio, sample.jitterBufferMs, sample.decodeMs, sample.inputRttMs, sample.bitrateKbps,
            sample.renderedFps,
        )
        if (!routeBudgets.containsKey(sample.routeProfileId) || values.any { it.isNaN() || it.isInfinite() || it < 0.0 }) {
            fail("invalid-webrtc-stats-delta")
        }
    }
}

/*
 * Accumulates connection samples into running sums, counts and a bounded RTT buffer, and turns
 * them into SessionQualityMetrics on demand. All three entry points synchronize on the tracker, so
 * recording and snapshotting may interleave across threads. snapshot resets nothing. An
 * out-of-range or non-finite reading skips only its own field, not the whole sample.
 */
package app.session

import kotlin.math.ceil

class SessionQualityTracker(private val startTimeMs: Long) {
    private var firstFrameMs: Long? = null
    private val routeCounts = linkedMapOf("direct" to 0, "lan" to 0, "relay" to 0)
    private var rttSum = 0.0; private var rttCount = 0L; private val rttSamples = IntArray(4096); private var sampleCount = 0; private var sampleStride = 1L
    private var fpsSum = 0.0; private var fpsCount = 0L; private var bitrateSum = 0.0; private var bitrateCount = 0L
    private var packetsReceived = 0.0; private var packetsLost = 0.0; private var frameDelaySum = 0.0; private var frameDelayCount = 0L
    private val resolutions = linkedSetOf<String>()

    /**
     * Keeps the earliest positive time; zero, negative or later values are ignored.
     */
    @Synchronized fun recordFirstFrame(ms: Long) { if (ms > 0 && (firstFrameMs == null || ms < firstFrameMs!!)) firstFrameMs = ms }
    @Synchronized fun recordSample(c: ConnectionNetworkSnapshot, resolution: Int?) {
        // relay stays relay, direct with host candidates on both sides counts as lan, other direct
        // as direct, and any other route is not counted.
        val route = c.route.takeIf { it == "relay" } ?: if (c.route == "direct" && c.localCandidateType == "host" && c.remoteCandidateType == "host") "lan" else if (c.route == "direct") "direct" else null
        route?.let { routeCounts[it] = routeCounts.getValue(it) + 1 }
        // Every valid RTT feeds the average, but only every sampleStride-th one is kept for the
        // percentile. When the 4096 slots fill, every second kept value moves into the first half
        // and the stride doubles. For example, the 4097th reading (rttCount 4096) halves the
        // buffer to 2048 entries, sets the stride to 2, and is stored at index 2048. A value is
        // stored only if its count still falls on the current stride.
        c.rttMs.valid(0.0)?.let { rtt -> rttSum += rtt; if (rttCount % sampleStride == 0L) { if (sampleCount == rttSamples.size) { repeat(sampleCount/2){ rttSamples[it]=rttSamples[it*2]}; sampleCount/=2; sampleStride*=2 }; if (rttCount % sampleStride == 0L) rttSamples[sampleCount++] = minOf(rtt, Int.MAX_VALUE.toDouble()).toInt() }; rttCount++ }
        c.fps.valid(0.0, 240.0)?.let { fpsSum += it; fpsCount++ }
        // Bytes per second times 8 over 1000 gives kilobits per second, e.g. 250000 B/s becomes
        // 2000.
        c.videoBytesPerSecond.valid(0.0)?.let { bitrateSum += it * 8 / 1000; bitrateCount++ }
        // Packet counts are added only as a valid pair, so received and lost totals stay matched.
        val r=c.videoPacketsReceived.valid(0.0); val l=c.videoPacketsLost.valid(0.0); if (r!=null && l!=null){packetsReceived+=r; packetsLost+=l}
        c.receiveProcessingMs.valid(0.0)?.let { frameDelaySum += it; frameDelayCount++ }
        // Buckets by the given number, e.g. 2160 is 4k, 1440 is 2k, 1080 is 1080p and 720 is
        // lt1080.
        resolution?.takeIf { it > 0 }?.let { resolutions.add(when { it >= 2000 -> "4k"; it >= 1300 -> "2k"; it >= 1000 -> "1080p"; else -> "lt1080" }) }
    }
    /**
     * Null, NaN, infinite or out-of-range values become null; both bounds are inclusive.
     */
    private fun Number?.valid(min: Double, max: Double = Double.POSITIVE_INFINITY): Double? = this?.toDouble()?.takeIf { it.isFinite() && it >= min && it <= max }
    /**
     * The route is the most counted one, with ties going to the first in direct, lan, relay order,
     * and unknown when none was counted. P90 uses nearest rank: with 10 kept samples, ceil(9.0)-1
     * picks index 8 of the sorted list. fps rounds to one decimal. Loss is lost over received plus
     * lost, e.g. 5 of 1000 gives 0.5.
     */
    @Synchronized fun snapshot() = SessionQualityMetrics(routeCounts.filterValues{it>0}.maxByOrNull{it.value}?.key ?: "unknown", firstFrameMs,
        rttSum.takeIf{rttCount>0}?.div(rttCount)?.let { Math.round(it) }, if (sampleCount==0) null else rttSamples.copyOf(sampleCount).sorted().let { s -> s[(ceil(s.size*0.9).toInt()-1).coerceIn(0,s.lastIndex)].toLong() },
        fpsSum.takeIf{fpsCount>0}?.div(fpsCount)?.let{Math.round(it*10)/10.0}, bitrateSum.takeIf{bitrateCount>0}?.div(bitrateCount)?.let { Math.round(it) },
        (packetsReceived + packetsLost).takeIf { it > 0 }?.let { Math.round(packetsLost * 100 / it * 10) / 10.0 },
        frameDelaySum.takeIf{frameDelayCount>0}?.div(frameDelayCount)?.let { Math.round(it) }, resolutions.toSet())
    companion object {
    }
}

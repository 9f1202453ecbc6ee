package app.kpi

import app.session.QualitySnapshot

/** One decoder reading of the stats poll: when, and the decoder's cumulative counters at that time. */
data class KpiInput(
    val atMs: Long,
    val framesDecoded: Double,
    val framesDropped: Double,
    val totalDecodeTime: Double,
) {
    companion object {
        fun of(atMs: Long, snapshot: QualitySnapshot) =
            KpiInput(atMs, snapshot.framesDecoded, snapshot.framesDropped, snapshot.totalDecodeTime)
    }
}

/** When the decoder counts as overloaded (the values are guesses: no caller gives them). */
data class KpiThresholds(val maxDecodeMs: Double = 33.0, val maxDropRatio: Double = 0.1)

/**
 * The decoder's rates over the window: frames decoded and dropped per second, the mean decode time of a frame,
 * and whether that exceeds [KpiThresholds].
 */
data class KpiSample(
    val atMs: Long,
    val decodedFps: Double,
    val droppedFps: Double,
    val decodeMs: Double?,
    val overloaded: Boolean,
)

/**
 * The last [capacity] decoder readings of the stats poll. [baseline] is the first reading since the window was
 * last cleared; [record] measures each new reading against the oldest one still held.
 */
class KpiWindow(private val capacity: Int) {
    val samples = ArrayDeque<KpiInput>()
    var latest: KpiSample? = null
    var baseline: KpiInput? = null

    /**
     * Adds [input] and returns the rates since the oldest held reading; fails when that reading is not earlier
     * or a counter went backwards (the caller then drops the sample).
     */
    @Synchronized
    fun record(input: KpiInput, thresholds: KpiThresholds): KpiSample {
        if (baseline == null) baseline = input
        samples.addLast(input)
        while (samples.size > capacity) samples.removeFirst()
        val first = samples.first()
        val seconds = (input.atMs - first.atMs) / 1000.0
        check(seconds > 0.0) { "kpi-window-empty" }
        val decoded = input.framesDecoded - first.framesDecoded
        val dropped = input.framesDropped - first.framesDropped
        val decodeTime = input.totalDecodeTime - first.totalDecodeTime
        check(decoded >= 0.0 && dropped >= 0.0 && decodeTime >= 0.0) { "kpi-counter-reset" }
        val decodeMs = if (decoded > 0.0) decodeTime / decoded * 1000.0 else null
        val overloaded = (decodeMs != null && decodeMs > thresholds.maxDecodeMs) ||
            (decoded + dropped > 0.0 && dropped / (decoded + dropped) > thresholds.maxDropRatio)
        return KpiSample(input.atMs, decoded / seconds, dropped / seconds, decodeMs, overloaded).also { latest = it }
    }
}

package app.session

import kotlin.math.roundToInt

/** The frame-rate and quality rules under the name the stats poll and the settings sheet use: [NumberUtils]. */
internal typealias QualityPolicies = NumberUtils

/** Builds the media feedback that the stats poll (StatsPollingCoroutine.publishDecodeSample) sends the host. */
object ReceiverFeedbacks {
    /**
     * A [ReceiverFeedback] of [state] for [reason] at the [height] asked for and [fps]: [decodedPerSecond] frames
     * received a second, of which [droppedPerSecond] were dropped (the rest shown), and [decodeMs] per frame.
     * Guess: the shown rate is the decoded rate less the dropped one; fractional rates are rounded.
     */
    fun create(
        state: String,
        reason: String,
        height: Int,
        fps: Int,
        decodedPerSecond: Double?,
        droppedPerSecond: Double?,
        decodeMs: Int?,
    ): ReceiverFeedback = ReceiverFeedback(
        state = state,
        reason = reason,
        height = height,
        fps = fps,
        receivedFps = decodedPerSecond?.roundToInt(),
        shownFps = decodedPerSecond?.let { (it - (droppedPerSecond ?: 0.0)).coerceAtLeast(0.0).roundToInt() },
        decodeMs = decodeMs,
    )
}

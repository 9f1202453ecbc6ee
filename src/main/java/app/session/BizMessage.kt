package app.session

import kotlin.math.ceil

/**
 * Sync estimates of the desktop sound pipeline (SignatureEngine), in milliseconds: the host's audio
 * delay ([latency]), the host's video delay ([jitter]) and the local threshold set through
 * SignatureEngine.setThreshold. Each is smoothed with PlanTier.blend.
 */
class BizMessage {
    var latency = 0.0
    var jitter = 0.0
    var threshold = 0.0

    /**
     * Audio frames to hold back so sound waits for the later video: the video delay plus threshold
     * less the audio delay, in 20 ms frames, rounded up (a guess from the field roles; callers clamp
     * it to 0..8).
     */
    fun targetDepth(): Int = ceil((jitter + threshold - latency) / FRAME_MS).toInt()

    companion object {
        /** One Opus frame of 1920 samples (960 per stereo channel at 48 kHz). */
        const val FRAME_MS = 20.0

        /** Weight of a new sample in the smoothed estimate (a guess). */
        const val WEIGHT = 0.25
    }
}

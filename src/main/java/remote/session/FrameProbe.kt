package remote.session

/** The last frame sample seen on the visible track and its score; cleared when the track changes. */
class FrameProbe {
    var lastSample: Any? = null
    var lastSampleAt: Long? = null
    var sampleScore: Double = 0.0
}

package app.session

private class StageTracker {
    private var current: SampleWindow? = null
    private var baseMs = 0L; private var lastMark = 0L; private var lastSequence = 0L

    @Synchronized
    fun acknowledge(sequence: Long) { current?.let { if (it.lastSample != sequence) { if (it.lastSample == null && sequence > lastSequence) { it.lastSample = sequence; lastSequence = sequence } else current = null } } }
    @Synchronized
    fun tryAdvance(
        stage: ConnectStage,
        sampleMs: Long,
        clockMs: Long,
        code: ConnectionFailureState,
        timeoutMs: Long
    ): KernelTimingEvent? = current?.let { window ->
        if (window.lastSample != sampleMs || SessionValidator.inRangeOrNull(clockMs, window.endTime, timeoutMs) == null || !window.seenKeys.add(stage to code)) null else
         KernelTimingEvent(window.startTime, stage.value, clockMs - window.endTime, code.value)
    }
}

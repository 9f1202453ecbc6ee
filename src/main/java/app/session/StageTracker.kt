/*
 * Holds one sample window and emits at most one timing event per stage and failure code within it.
 * acknowledge binds the window to a newer sequence once and drops it on any mismatch. tryAdvance
 * reports only for the bound sequence, within the timeout range that
 * SessionValidator.inRangeOrNull accepts, measuring clockMs from window.endTime.
 */
package app.session

class StageTracker {
    @JvmField var current: SampleWindow? = null
    @JvmField var baseMs = 0L; @JvmField var lastMark = 0L; private var lastSequence = 0L

    /**
     * An unbound window takes this sequence only if it exceeds the last one bound; any other
     * mismatch clears the window, so tryAdvance then returns null.
     */
    @Synchronized
    fun acknowledge(sequence: Long) { current?.let { if (it.lastSample != sequence) { if (it.lastSample == null && sequence > lastSequence) { it.lastSample = sequence; lastSequence = sequence } else current = null } } }
    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun tryAdvance(
        stage: ConnectStage,
        sampleMs: Long,
        clockMs: Long,
        code: ConnectionFailureState,
        timeoutMs: Long
    ): KernelTimingEvent? = current?.let { window ->
        if (window.lastSample != sampleMs || SessionValidator.inRangeOrNull(clockMs, window.endTime, timeoutMs) == null || !(window.seenKeys as MutableSet<Any>).add(stage to code)) null else
         KernelTimingEvent(window.startTime, stage.value, clockMs - window.endTime, code.value)
    }
}

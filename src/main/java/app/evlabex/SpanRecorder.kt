package app.evlabex

import android.os.SystemClock
import com.obdavan.remote.controller.ControllerViewModel

/**
 * Records span start and finish events. Once disabled, it stays disabled for the rest of its life.
 */
class SpanRecorder(
    @Suppress("UNUSED_PARAMETER") owner: Any,
    internal val listener: (SpanEvent) -> Unit,
) {

    private var baseMs: Long? = null
    internal var disabled = false
    internal var spanCount = 0
    private val events = ArrayList<SpanEvent>()

    private val clock: () -> Long = SystemClock::elapsedRealtime

    // Largest offset handed out so far; a smaller reading disables the recorder.
    private var lastOffsetMs: Long = 0L

    // UTF-8 size of all recorded events.
    private var recordedBytes: Int = 0

    /** Milliseconds since the first clock reading; null once the recorder is disabled. */
    private fun elapsedMs(): Long? {
        if (disabled) return null
        if (!ControllerViewModel.CONNECTION_DIAGNOSTICS_ENABLED) return null
        val now = clock()
        if (now < 0L) { disabled = true; return null }
        // The first reading becomes the base, so the first event has offset 0.
        val base = baseMs ?: now.also { baseMs = it }
        if (now < base) { disabled = true; return null }
        val ms = now - base
        // 15 * 60_000 is 900,000 ms, the same upper bound SpanEvent requires for offsetMs.
        if (ms < lastOffsetMs || ms >= 15 * 60_000L) { disabled = true; return null }  // backward / out-of-window → disable
        lastOffsetMs = ms
        return ms
    }

    /** Records one event after the pure item checks of [SpanEvent]. */
    private fun record(event: SpanEvent): Boolean {
        val eventBytes = event.toFields().toString().toByteArray(Charsets.UTF_8).size
        // Limits are 2,048 events and 1,048,576 bytes. Subtracting from the limit avoids
        // overflowing recordedBytes + eventBytes.
        if (events.size >= 2_048 || eventBytes > 1024 * 1024 - recordedBytes) {
            disabled = true
            return false
        }
        events += event
        recordedBytes += eventBytes
        // The listener runs under the recorder's lock. If it throws, runCatching in start or
        // finish disables the recorder.
        listener(event)
        return true
    }

    /**
     * Records a span start and returns its handle, or null when the recorder is disabled, the session is no longer
     * current or the event is rejected. Any failure disables the recorder.
     */
    @Synchronized
    fun start(sample: Int, index: Int, operation: SpanOperation, isCurrent: () -> Boolean): Span? {
        if (disabled) return null
        // A failing SpanEvent check, such as sample outside 1..32, lands in getOrElse and disables
        // the recorder.
        return runCatching {
            if (!isCurrent()) {
                // Returns null without disabling, so later calls may still record.
                return null
            }
            val offset = elapsedMs() ?: return null
            val span = Span(sample, index, operation, offset)
            if (!record(SpanEvent(sample, index, operation, offset, null, null))) return null
            span
        }.getOrElse { disabled = true; null }
    }

    /** Records a span finish: CANCELLED when [isCurrent] is false, else [outcome]. Any failure disables the recorder. */
    @Synchronized
    fun finish(span: Span, outcome: SpanOutcome, isCurrent: () -> Boolean) {
        if (disabled) return
        runCatching {
            val offset = elapsedMs() ?: return
            record(SpanEvent(
                span.sample,
                span.index,
                span.operation,
                offset,
                offset - span.startedAt,
                if (isCurrent()) outcome else SpanOutcome.CANCELLED,
            ))
        }.onFailure { disabled = true }
    }

    companion object

}

/*
 * Runs a suspend block inside a recorded span while indices remain, recording success, failure or
 * cancellation.
 */
package app.evlabex

import java.util.concurrent.CancellationException

class ThrottledSpanRunner(
    private val recorder: SpanRecorder,
    private val sampleIndex: Int,
) {
    /**
     * Incremented on each start attempt and used as that span's index.
     */
    private var activeCount = 0

    suspend fun <T> run(
        operation: SpanOperation,
        isCurrent: () -> Boolean,
        block: suspend () -> T,
    ): T {
        val span = synchronized(this) {
            if (activeCount >= 16) null else recorder.start(sampleIndex, ++activeCount, operation, isCurrent)
        }
        // Without a span the block still runs, just unrecorded.
        if (span == null) return block()
        return try {
            // The block's value is returned unchanged once the finish is recorded.
            block().also { recorder.finish(span, SpanOutcome.SUCCEEDED, isCurrent) }
        } catch (error: Throwable) {
            // Record the failure or cancellation before rethrowing.
            recorder.finish(span, if (error is CancellationException) SpanOutcome.CANCELLED else SpanOutcome.FAILED, isCurrent)
            throw error
        }
    }
}

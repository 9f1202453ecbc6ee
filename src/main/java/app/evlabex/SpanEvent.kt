/*
 * Validates one span start or finish event and renders it as ordered diagnostic fields.
 */
package app.evlabex

class SpanEvent(
    val sampleIndex: Int,
    val spanIndex: Int,
    val operation: SpanOperation,
    val offsetMs: Long,
    val durationMs: Long?,
    val result: SpanOutcome?,
) {
    init {
        // Sample 1–32, span 1–16, offset under fifteen minutes; anything else makes construction
        // throw.
        require(
            sampleIndex in 1..32 &&
            spanIndex in 1..16 &&
            offsetMs in 0..<(15 * 60_000L)
        )
        // A start event has neither result nor duration. A finish needs a duration no larger than
        // its offset, so offset 500 allows 0 to 500.
        if (result == null ) require(durationMs == null) else require(durationMs != null && durationMs in 0..offsetMs)
    }
    /**
     * phase follows from result: null means started.
     */
    fun toFields(): LinkedHashMap<String, Any?> = linkedMapOf(
        "schemaVersion" to 1,
        "event" to "controller.connection-diagnostic.operation",
        "sampleIndex" to sampleIndex,
        "spanIndex" to spanIndex,
        "operation" to operation.value,
        "phase" to if (result == null) "started" else "finished",
        "offsetMs" to offsetMs,
        "durationMs" to durationMs,
        "result" to result?.value
    )
}

/*
 * Records the sample, slot and operation of a span, and its start.
 */
package app.evlabex

data class Span(
    val sample: Int,
    val index: Int,
    val operation: SpanOperation,
    val startedAt: Long,
)

package app.evlabex

/** How a diagnostic span finished; [value] is the wire name. */
enum class SpanOutcome(val value: String) {
    SUCCEEDED("succeeded"),
    FAILED("failed"),
    CANCELLED("cancelled"),
}

package app.evlabex

/** Operations of an offer exchange that the connection diagnostics time; [value] is the wire name. */
enum class SpanOperation(val value: String) {
    OFFER_SEAL("offer-seal"),
    OFFER_SUBMIT("offer-submit"),
    ANSWER_WAIT("answer-wait"),
    ANSWER_OPEN("answer-open"),
}

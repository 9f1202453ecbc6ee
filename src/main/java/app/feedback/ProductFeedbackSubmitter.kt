package app.feedback

/** How the feedback form sends: nowhere ([UnavailableSubmitter]) or to the server ([TransportSubmitter]). */
internal sealed interface ProductFeedbackSubmitter

/** No feedback endpoint is configured: every submit resolves at once as UNAVAILABLE. */
internal object UnavailableSubmitter : ProductFeedbackSubmitter

/** Which request the form sends: a new submission, or a look-up of an earlier one's result. */
internal enum class SubmitOperation {
    SUBMIT,
    FETCH_RESULT,
}

/** Outcome of a feedback request as the form handles it. */
internal enum class FeedbackTransportStatus {
    ACCEPTED,
    PROCESSING,
    FAILED,
    UNKNOWN,
    NOT_FOUND,
    CONFLICT,
    INVALID,
    RATE_LIMITED,
    UNAVAILABLE,
    SIGN_IN_REQUIRED,
}

/** A feedback request's outcome and whether the same request may be sent again. */
internal data class FeedbackTransportResult(
    val status: FeedbackTransportStatus,
    val retryable: Boolean = false,
)

package app.feedback

/** Outcome of one feedback request as the account API reports it. */
internal enum class FeedbackSubmissionStatus {
    ACCEPTED,
    SENDING,
    FAILED,
    UNKNOWN,
    NOT_FOUND,
    SIGNED_OUT,
    INVALID,
    UNAVAILABLE,
    LIMITED,
    CONFLICT,
}

/** A feedback request's status, and whether sending it again may succeed. */
internal data class FeedbackSubmissionResult(
    val status: FeedbackSubmissionStatus,
    val retryable: Boolean,
)

/** Sends product feedback and looks up the result of an earlier request (ProductFeedbackClient). */
internal interface FeedbackTransport {
    suspend fun submit(request: ProductFeedbackSubmitRequest, token: String): FeedbackSubmissionResult

    suspend fun fetchResult(requestId: String, token: String): FeedbackSubmissionResult
}

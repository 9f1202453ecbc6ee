package app.feedback

/**
 * The server side of the feedback form (TransportSubmitter.client): sends a request through [transport] with the
 * signed-in account's token and reports the outcome in the form's terms. Without a token nothing is sent and the
 * form is told to sign in.
 */
internal class SanitizedProductFeedbackRepository(
    private val transport: FeedbackTransport,
    private val token: () -> String?,
) {
    suspend fun submitProductFeedback(request: ProductFeedbackSubmitRequest): FeedbackTransportResult {
        val accessToken = token() ?: return FeedbackTransportResult(FeedbackTransportStatus.SIGN_IN_REQUIRED)
        val result = transport.submit(request, accessToken)
        val status =
            when (result.status) {
                FeedbackSubmissionStatus.ACCEPTED -> FeedbackTransportStatus.ACCEPTED
                FeedbackSubmissionStatus.SENDING -> FeedbackTransportStatus.PROCESSING
                FeedbackSubmissionStatus.FAILED -> FeedbackTransportStatus.FAILED
                FeedbackSubmissionStatus.UNKNOWN -> FeedbackTransportStatus.UNKNOWN
                FeedbackSubmissionStatus.NOT_FOUND -> FeedbackTransportStatus.NOT_FOUND
                FeedbackSubmissionStatus.SIGNED_OUT -> FeedbackTransportStatus.SIGN_IN_REQUIRED
                FeedbackSubmissionStatus.INVALID -> FeedbackTransportStatus.INVALID
                FeedbackSubmissionStatus.UNAVAILABLE -> FeedbackTransportStatus.UNAVAILABLE
                FeedbackSubmissionStatus.LIMITED -> FeedbackTransportStatus.RATE_LIMITED
                FeedbackSubmissionStatus.CONFLICT -> FeedbackTransportStatus.CONFLICT
            }
        return FeedbackTransportResult(status, result.retryable)
    }
}

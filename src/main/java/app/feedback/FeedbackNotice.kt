package app.feedback

/** The notice shown on the form after a submission did not go through. */
internal enum class FeedbackNotice {
    FAILED,
    REJECTED,
    RATE_LIMITED,
    UNAVAILABLE,
    SIGN_IN_REQUIRED,
}

package app.feedback

/** Where the feedback form stands: being edited, being sent, awaiting the server, or done. */
internal enum class SubmissionPhase {
    EDITING,
    SUBMITTING,
    PROCESSING,
    UNKNOWN,
    ACCEPTED,
}

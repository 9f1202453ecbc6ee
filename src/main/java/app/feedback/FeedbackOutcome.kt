package app.feedback

/** What became of feedback handed to a mail app (the form's send-by-mail path). */
internal enum class FeedbackOutcome {
    HANDED_TO_MAIL_APP,
    NO_MAIL_APP,
    FAILED,
}

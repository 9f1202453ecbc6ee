package app.feedback

/** Kind of product feedback; [wireValue] is the name the feedback endpoint takes. */
internal enum class FeedbackKind(val wireValue: String) {
    SUGGESTION("suggestion"),
}

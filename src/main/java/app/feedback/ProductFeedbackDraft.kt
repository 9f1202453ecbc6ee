/*
 * Editable form fields, starting as an empty suggestion draft.
 */
package app.feedback

internal data class ProductFeedbackDraft(
    val kind: FeedbackKind = FeedbackKind.SUGGESTION,
    val details: String = "",
    val replyEmail: String = "",
)

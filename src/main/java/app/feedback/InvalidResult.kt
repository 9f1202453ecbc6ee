/*
 * Wraps a draft's validation errors as a feedback result.
 */
package app.feedback

internal data class InvalidResult(val errors: DraftErrors) : FeedbackResult {
    override fun toString(): String = "Invalid(errors=$errors)"
}

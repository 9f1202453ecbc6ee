/*
 * Wraps a ready product feedback message as a feedback result.
 */
package app.feedback

internal data class ReadyResult(val message: ProductFeedbackMessage) : FeedbackResult {
    override fun toString(): String = "Ready(message=$message)"
}

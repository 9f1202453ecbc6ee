/*
 * A composed feedback mail: recipient, subject, body and identity line.
 */
package app.feedback

internal data class ProductFeedbackMessage(
    val kind: FeedbackKind,
    val recipient: String,
    val subject: String,
    val body: String,
    val identityLine: String,
)

/*
 * Feedback content bundled with platform, version and optional identity fields.
 */
package app.feedback

internal data class ProductFeedbackEnvelope(
    val kind: FeedbackKind,
    val details: String,
    val replyEmail: String?,
    val platform: String,
    val appVersion: String,
    val supportIdentity: String?,
)

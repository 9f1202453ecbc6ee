/*
 * A mailto URI with subject and text for a mail-app handoff.
 */
package app.feedback

internal data class ProductFeedbackSendToSpec(
    val mailtoUri: String,
    val subject: String,
    val text: String,
)

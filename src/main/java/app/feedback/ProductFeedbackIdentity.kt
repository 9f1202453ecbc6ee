/*
 * Platform, app version and optional support identity named in feedback.
 */
package app.feedback

internal data class ProductFeedbackIdentity(
    val platform: String,
    val appVersion: String,
    val supportIdentity: String?,
)

/*
 * Validation result variant carrying the envelope ready to send.
 */
package app.feedback

internal data class Ready(val envelope: ProductFeedbackEnvelope) : ValidationResult

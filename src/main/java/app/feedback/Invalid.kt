/*
 * Validation result variant carrying the collected draft errors.
 */
package app.feedback

internal data class Invalid(val errors: DraftErrors) : ValidationResult

package app.feedback

/** Length problem of the feedback text. */
internal enum class BodyLengthError {
    EMPTY,
    TOO_LONG,
}

/** Problem of the optional reply address. */
internal enum class EmailError {
    INVALID,
}

/** Field errors of a draft; null fields have none. */
internal data class DraftErrors(
    val body: BodyLengthError? = null,
    val email: EmailError? = null,
)

/** The reply address as checked: left empty, a valid address, or an invalid one. */
internal sealed interface EmailCheck

internal object EmptyEmail : EmailCheck

internal data class ValidEmail(val email: String) : EmailCheck

internal object InvalidEmail : EmailCheck

/** Result of validating a draft into an envelope: [Ready] or [Invalid]. */
internal sealed interface ValidationResult

/** Result of turning a draft into a mail message: [ReadyResult] or [InvalidResult]. */
internal sealed interface FeedbackResult

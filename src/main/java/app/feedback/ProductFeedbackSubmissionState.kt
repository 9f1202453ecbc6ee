package app.feedback

import app.remote.ui.ResourceString

/**
 * Immutable state of the product feedback form.
 */
internal data class ProductFeedbackSubmissionState(
    val draft: ProductFeedbackDraft,
    val attempted: Boolean,
    val phase: SubmissionPhase,
    val notice: FeedbackNotice?,
    val signedIn: Boolean,
    val serverBound: Boolean,
    val retryable: Boolean,
    val handoff: ProductFeedbackSendToSpec?,
    val copied: ProductFeedbackMessage?,
    /** What became of the draft last handed to a mail app (the form's mail path); null before any. */
    val outcome: FeedbackOutcome? = null,
) {
    /**
     * In EDITING this is true only when a notice is shown or the user is signed out.
     */
    val canSubmit: Boolean
        get() =
            when (phase) {
                SubmissionPhase.EDITING -> notice != null || !signedIn
                SubmissionPhase.SUBMITTING,
                SubmissionPhase.PROCESSING,
                SubmissionPhase.UNKNOWN,
                -> false

                SubmissionPhase.ACCEPTED -> true
            }

    /**
     * SUBMITTING reuses the editing text. ACCEPTED is always settled, and under UNKNOWN the
     * retry flag picks the text.
     */
    val phaseText: ResourceString
        get() =
            when (phase) {
                SubmissionPhase.EDITING -> FeedbackResources.STATUS_EDITING
                SubmissionPhase.SUBMITTING -> FeedbackResources.STATUS_EDITING
                SubmissionPhase.PROCESSING -> FeedbackResources.STATUS_PROCESSING
                SubmissionPhase.ACCEPTED -> FeedbackResources.STATUS_SETTLED

                SubmissionPhase.UNKNOWN ->
                    if (retryable) {
                        FeedbackResources.STATUS_RETRYABLE
                    } else {
                        FeedbackResources.STATUS_SETTLED
                    }
            }

    fun validate(): DraftErrors {
        // Outside EDITING no field errors are reported.
        if (phase != SubmissionPhase.EDITING) return DraftErrors()
        val bodyError = validateProductFeedbackBody(normalizeProductFeedbackBody(draft.details))
        val email = normalizeProductFeedbackEmail(draft.replyEmail)
        val emailResult =
            when {
                // An empty email is allowed; only a non-empty address that fails the check is an
                // error.
                email.isEmpty() -> EmptyEmail
                isValidProductFeedbackEmail(email, false) -> ValidEmail(email)
                else -> InvalidEmail
            }
        val errors =
            DraftErrors(
                body = bodyError,
                email = if (emailResult is InvalidEmail) EmailError.INVALID else null,
            )
        if (attempted) return errors
        // Before the first attempt only an over-long body is reported.
        return DraftErrors(
            body = bodyError.takeIf { it == BodyLengthError.TOO_LONG },
        )
    }
}

package app.feedback

/**
 * The envelope of [draft] for the account API (the form's send path, ControllerViewModel.requestProductFeedback), or
 * its field errors: an empty or over-long text, a reply address that is given but invalid. The text and address are
 * normalized; an empty address is sent as none. Platform, version and support identity come from [identity].
 */
internal fun envelopeOf(draft: ProductFeedbackDraft, identity: ProductFeedbackIdentity): ValidationResult {
    val body = normalizeProductFeedbackBody(draft.details)
    val email = normalizeProductFeedbackEmail(draft.replyEmail)
    val errors =
        DraftErrors(
            body = validateProductFeedbackBody(body),
            email = if (isValidProductFeedbackEmail(email, allowEmpty = true)) null else EmailError.INVALID,
        )
    if (errors != DraftErrors()) return Invalid(errors)
    return Ready(ProductFeedbackEnvelope(draft.kind, body, email.ifEmpty { null }, identity.platform, identity.appVersion, identity.supportIdentity))
}

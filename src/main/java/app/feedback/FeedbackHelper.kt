package app.feedback

import android.net.Uri
import app.validation.ValidationRules

/** Turns finished feedback into what the mail hand-off needs. */
internal object FeedbackHelper {
    /**
     * The mail for [draft] (the form's mail path), or its field errors as the form shows them after an attempt: an
     * empty or over-long text, a reply address that is given but invalid. The mail goes to the recipient of [rules]
     * under its subject; its body is the normalized text, and its identity line names platform, version and
     * support identity of [config], those given, apart by spaces (the line's layout is a guess).
     */
    fun validate(
        draft: ProductFeedbackDraft,
        config: ProductFeedbackIdentity,
        rules: ValidationRules,
    ): FeedbackResult {
        val body = normalizeProductFeedbackBody(draft.details)
        val email = normalizeProductFeedbackEmail(draft.replyEmail)
        val errors =
            DraftErrors(
                body = validateProductFeedbackBody(body),
                email = if (isValidProductFeedbackEmail(email, allowEmpty = true)) null else EmailError.INVALID,
            )
        if (errors != DraftErrors()) return InvalidResult(errors)
        val identityLine = listOfNotNull(config.platform, config.appVersion, config.supportIdentity).filter { it.isNotEmpty() }
        return ReadyResult(ProductFeedbackMessage(draft.kind, rules.recipient, rules.subject, body, identityLine.joinToString(" ")))
    }

    /**
     * The mail to send for [message]: a mailto URI for its recipient, its subject, and its body followed by the
     * identity line after a blank line. A recipient that is not a valid address throws IllegalArgumentException.
     */
    fun buildSendToSpec(message: ProductFeedbackMessage): ProductFeedbackSendToSpec {
        require(isValidProductFeedbackEmail(message.recipient, allowEmpty = false)) { "product-feedback-recipient-invalid" }
        val text = if (message.identityLine.isEmpty()) message.body else message.body + "\n\n" + message.identityLine
        return ProductFeedbackSendToSpec("mailto:" + Uri.encode(message.recipient, "@"), message.subject, text)
    }
}

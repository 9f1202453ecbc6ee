package app.feedback

import android.net.Uri

/** Turns finished feedback into what the mail hand-off needs. */
internal object FeedbackHelper {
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

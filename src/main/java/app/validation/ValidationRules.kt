package app.validation

/**
 * What a feedback mail is addressed with once its draft passes (FeedbackHelper.validate, on the form's mail path):
 * the support recipient and the subject line. The feedback sheet that creates it is not in the tree.
 */
internal class ValidationRules(
    val recipient: String,
    val subject: String,
)

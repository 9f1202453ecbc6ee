package app.focus

import androidx.compose.ui.focus.FocusRequester
import app.feedback.ProductFeedbackViewModel

/**
 * Moves focus to the first field of the feedback form that fails its check: the text before the reply address.
 * Outside editing no field fails, and focus stays where it is.
 */
internal fun focusFirstInvalidField(
    feedback: ProductFeedbackViewModel,
    details: FocusRequester,
    replyEmail: FocusRequester,
) {
    val errors = feedback.state.value.validate()
    when {
        errors.body != null -> details.requestFocus()
        errors.email != null -> replyEmail.requestFocus()
    }
}

package app.feedback

import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R

/** Texts of the feedback form's kind row (SelectionContent). */
internal object FeedbackStrings {
    /** Shown under the kind buttons when the form asks for it: choosing a kind is optional. */
    val optionalHint = ResourceString(R.string.feedback_kind_optional_hint)
}

package app.feedback

import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R

/**
 * Kind of product feedback; [wireValue] is the name the feedback endpoint takes, [label] the text of its button in
 * the form (SelectionContent draws one button per kind).
 */
internal enum class FeedbackKind(val wireValue: String, val label: ResourceString) {
    SUGGESTION("suggestion", ResourceString(R.string.feedback_kind_suggestion)),

    /** Guess: a reported problem; the first commit names the suggestion kind only. */
    PROBLEM("problem", ResourceString(R.string.h24_feedback_kind_problem)),
}

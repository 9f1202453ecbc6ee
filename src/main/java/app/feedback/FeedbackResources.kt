package app.feedback

import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R

/** Texts of the feedback form: the phase line, the two hand-off buttons and the settings entry. */
internal object FeedbackResources {
    val STATUS_EDITING = ResourceString(R.string.feedback_status_editing)
    val STATUS_PROCESSING = ResourceString(R.string.feedback_status_processing)
    val STATUS_RETRYABLE = ResourceString(R.string.feedback_status_retryable)
    val STATUS_SETTLED = ResourceString(R.string.feedback_config_0384)
    val ACTION_LABEL_PRIMARY = ResourceString(R.string.feedback_action_send_email)
    val ACTION_LABEL_SECONDARY = ResourceString(R.string.feedback_action_copy)
    val FeedbackButton = ResourceString(R.string.settings_feedback_desc_title)
}

/*
 * Adds a feedback group to a lazy list: two fixed informational rows built from string resources,
 * then a tappable feedback row when an action is supplied. Nothing here holds state; the tap
 * simply invokes the passed lambda.
 */
package app.remote.ui

import com.obdavan.remote.controller.R
import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyListScope
import app.feedback.FeedbackResources

fun LazyListScope.SettingsFeedbackContent(
    resources: Resources,
    feedbackAction: (() -> Unit)?,
) {
    item {
        SettingsGroup(
            title = resources.getString(R.string.common_section_feedback),
        ) {
            // Info rows take no click handler; only the final optional row is interactive.
            infoRow(
                title = resources.getString(R.string.settings_feedback_desc_title),
                subtitle = resources.getString(R.string.settings_feedback_desc_subtitle),
                icon = SettingsIcon.DEVICES,
            )
            verticalSpacer()
            infoRow(
                title = resources.getString(R.string.feedback_collected_title),
                subtitle = resources.getString(R.string.feedback_collected_subtitle),
                icon = SettingsIcon.SHIELD,
            )
            // A null feedbackAction leaves out both the spacer and the button row, so no trailing
            // gap remains after the second info row.
            feedbackAction?.let {
                verticalSpacer()
                clickableRow(
                    title = FeedbackResources.FeedbackButton.resolveStringComposable(),
                    subtitle = null,
                    icon = SettingsIcon.FEEDBACK,
                    onClick = it,
                )
            }
        }
    }
}

package app.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.remote.ui.Dialogs
import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R

/** Labels of the feedback form's action buttons (FeedbackFlowRowContent). */
internal object FeedbackActionContents {
    /** A guess: the error button reads "重试" (retry); the first commit holds no text for it. */
    val errorAction: @Composable RowScope.() -> Unit = {
        Text(Dialogs.resolveStringComposable(ResourceString(R.string.app_bar_components_00e8)), fontSize = 15.sp)
    }

    /** A guess: the submit button reads "反馈" (feedback); the first commit holds no text for it. */
    val submitAction: @Composable RowScope.() -> Unit = {
        Text(Dialogs.resolveStringComposable(ResourceString(R.string.common_section_feedback)), fontSize = 15.sp)
    }
}

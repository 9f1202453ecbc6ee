/*
 * Supplies the row content for the feedback form's two text buttons; each shows one label resolved
 * from feedback resources, drawn in accent red at 15 sp.
 */
package app.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.remote.ui.Dialogs
import app.ui.ThemeColors

/** Content of the feedback text buttons. */
internal object FeedbackButtonLabel {
    /**
     * Passed as a button's RowScope content to show the primary action label.
     */
    val primary: @Composable RowScope.() -> Unit = {
        Text(
            Dialogs.resolveStringComposable(FeedbackResources.ACTION_LABEL_PRIMARY),
            color = ThemeColors.accentRed,
            fontSize = 15.sp,
        )
    }

    val secondary: @Composable RowScope.() -> Unit = {
        Text(
            Dialogs.resolveStringComposable(FeedbackResources.ACTION_LABEL_SECONDARY),
            color = ThemeColors.accentRed,
            fontSize = 15.sp,
        )
    }
}

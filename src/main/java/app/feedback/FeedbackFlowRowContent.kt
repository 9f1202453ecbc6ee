/*
 * Draws the action button of a feedback flow row: an error button when showError is set, otherwise
 * a submit button only while flowScope.canSubmit is true, and nothing when neither holds. The
 * submit click runs through a DeferredAction built from the constructor's values and kept across
 * recompositions by remember.
 */
package app.feedback

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import app.remote.ui.DeferredAction
import app.validation.ValidationRules

/**
 * Holds the inputs for one drawing of the row; every field is read only inside Content.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class FeedbackFlowRowContent(
    val showError: Boolean,
    val flowScope: ProductFeedbackSubmissionState,
    val sheetState: ProductFeedbackViewModel,
    val viewModel: ValidationRules,
    val navigator: FocusManager,
    val onSubmit: Function1<Any?, Any?>,
    val onCancel: FocusRequester,
    val onDismiss: FocusRequester,
) {
    @Composable
    fun Content(scope: FlowRowScope) {
        // The error case takes priority: the early return keeps the submit button from appearing
        // beside the error button, even when submitting is allowed.
        if (showError) {
            // The first commit's click handler here is a capture-free lambda whose body it does not hold.
            Button({}, Modifier.heightIn(min = 48.dp), content = FeedbackActionContents.errorAction)
            return
        }
        if (flowScope.canSubmit) {
            // The stored action is reused unless an input changed.
            val action =
                remember(sheetState, viewModel, navigator, onSubmit) {
                    DeferredAction(
                        sheetState,
                        viewModel,
                        navigator,
                        onSubmit,
                        onCancel,
                        onDismiss,
                        5,
                    )
                }
            Button(action as () -> Unit, Modifier.heightIn(min = 48.dp), content = FeedbackActionContents.submitAction)
        }
    }
}

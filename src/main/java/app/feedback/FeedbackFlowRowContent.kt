package app.feedback

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.commerce.ConnectionOpener
import app.remote.actions.Controller
import app.remote.actions.FocusOwner
import app.remote.ui.DeferredAction

@OptIn(ExperimentalLayoutApi::class)
class FeedbackFlowRowContent(
    val showError: Boolean,
    val flowScope: ProductFeedbackSubmissionState,
    val sheetState: ProductFeedbackViewModel,
    val viewModel: ConnectionOpener,
    val navigator: FocusOwner,
    val onSubmit: Function1<Any?, Any?>,
    val onCancel: Controller,
    val onDismiss: Controller,
) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?,
    ): Any? {
        p1 as FlowRowScope
        p2 as Composer
        val changed = (p3 as Number).toInt()
        // When changed masked with 0x11 equals 16 and p2.skipping holds, nothing is drawn and p2.skipToGroupEnd() is
        // called instead.
        if ((changed and 0x11) == 16 &&
                p2.skipping
            ) {
                p2.skipToGroupEnd()
                return Unit
            }
        p2.startReplaceGroup(1811903141)
        // The error path draws only the error action. The submit button below is reached only when
        // showError is false.
        if (showError) {
            Button(
                null,
                Modifier.heightIn(min = 48.dp),
                false,
                null,
                null,
                null,
                null,
                FeedbackActionContents.errorAction,
                p2,
                48,
                1020,
            )
            // The call above is not expected to return normally.
            throw NullPointerException()
        }
        p2.endReplaceGroup()
        if (flowScope.canSubmit()) {
            p2.startReplaceGroup(1811915190)
            val function0 =
                p2.changedInstance(sheetState) or
                    p2.changed(viewModel) or
                    p2.changedInstance(navigator) or
                    p2.changed(onSubmit)
            val obj1 = p2.rememberedValue()
            // The stored action is reused unless an input changed or the slot holds Composer.Empty. A
            // fresh DeferredAction is stored with p2.updateRememberedValue so later passes can reuse it.
            val obj2 =
                if (function0 || obj1 == Composer.Empty) {
                    val obj3 =
                        DeferredAction(
                            sheetState,
                            viewModel,
                            navigator,
                            onSubmit,
                            onCancel,
                            onDismiss,
                            5,
                        )
                    p2.updateRememberedValue(obj3)
                    obj3
                } else {
                    obj1
                }
            p2.endReplaceGroup()
            // The cast holds because the slot only ever receives a DeferredAction here.
            Button(
                obj2 as () -> Unit,
                Modifier.heightIn(min = 48.dp),
                false,
                null,
                null,
                null,
                null,
                FeedbackActionContents.submitAction,
                p2,
                48,
                1020,
            )
        }
        return Unit
    }
}

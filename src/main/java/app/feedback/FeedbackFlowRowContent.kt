package app.feedback

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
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
        // When changed masked with 0x11 equals 16 and p2.F() holds, nothing is drawn and p2.T() is
        // called instead.
        if ((changed and 0x11) == 16 &&
                p2.F()
            ) {
                p2.T()
                return Unit
            }
        p2.Z(1811903141)
        // The error path draws only the error action. The submit button below is reached only when
        // showError is false.
        if (showError) {
            C.e_2.m(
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
        p2.s(false)
        if (flowScope.canSubmit()) {
            p2.Z(1811915190)
            val function0 =
                p2.j(sheetState) or
                    p2.h(viewModel) or
                    p2.j(navigator) or
                    p2.h(onSubmit)
            val obj1 = p2.O()
            // The stored action is reused unless an input changed or the slot holds Composer.Empty. A
            // fresh DeferredAction is stored with p2.j0 so later passes can reuse it.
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
                    p2.j0(obj3)
                    obj3
                } else {
                    obj1
                }
            p2.s(false)
            // The cast holds because the slot only ever receives a DeferredAction here.
            C.e_2.m(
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

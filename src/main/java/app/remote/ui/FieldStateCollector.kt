package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import android.view.View

/** Runs [SelectionHapticsCoroutine] with these values in the given scope. */
internal class FieldStateCollector(
    private val labelText: String,
    private val hintText: String,
    private val anchorView: View,
    private val enabled: Boolean,
    private val inputFlow: MutableState<Any?>,
    private val restFlow: MutableState<Any?>,
    private val inDeltaFlow: MutableState<Any?>,
    private val outDeltaFlow: MutableState<Any?>,
    private val touchActiveFlow: MutableState<Any?>,
    private val pickupFlow: MutableState<Any?>,
) {
    /**
     * Builds a new SelectionHapticsCoroutine on each call and passes the arguments in constructor
     * order.
     */
    suspend fun collect(scope: PointerInputScope) {
        P3.a_2.L(
            scope,
            SelectionHapticsCoroutine(
                labelText, hintText, anchorView, enabled, inputFlow,
                restFlow, inDeltaFlow, outDeltaFlow, touchActiveFlow, pickupFlow,
            ),
        )
    }
}

package app.remote.ui

import android.view.View
import q0.T_2
import U0.E_2

/** Runs [SelectionHapticsCoroutine] with these values in the given scope. */
internal class FieldStateCollector(
    private val labelText: String,
    private val hintText: String,
    private val anchorView: View,
    private val enabled: Boolean,
    private val inputFlow: T_2<Any?>,
    private val restFlow: T_2<Any?>,
    private val inDeltaFlow: T_2<Any?>,
    private val outDeltaFlow: T_2<Any?>,
    private val touchActiveFlow: T_2<Any?>,
    private val pickupFlow: T_2<Any?>,
) {
    /**
     * Builds a new SelectionHapticsCoroutine on each call and passes the arguments in constructor
     * order.
     */
    suspend fun collect(scope: E_2) {
        P3.a_2.L(
            scope,
            SelectionHapticsCoroutine(
                labelText, hintText, anchorView, enabled, inputFlow,
                restFlow, inDeltaFlow, outDeltaFlow, touchActiveFlow, pickupFlow,
            ),
        )
    }
}

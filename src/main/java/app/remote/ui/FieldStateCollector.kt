/*
 * Holds ten values. When collect runs, it builds a SelectionHapticsCoroutine from them in
 * constructor order and hands its run to awaitEachGesture in the given pointer scope.
 */
package app.remote.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import android.view.View

/** Runs [SelectionHapticsCoroutine] with these values in the given scope. */
internal class FieldStateCollector(
    private val labelText: String,
    private val hintText: String,
    private val anchorView: View,
    private val enabled: Boolean,
    private val inputFlow: MutableState<(String) -> Boolean>,
    private val restFlow: MutableState<String?>,
    private val inDeltaFlow: MutableState<(Int) -> Unit>,
    private val outDeltaFlow: MutableState<(Offset, Boolean) -> Unit>,
    private val touchActiveFlow: MutableState<() -> Unit>,
    private val pickupFlow: MutableState<() -> Unit>,
) {
    suspend fun collect(scope: PointerInputScope) {
        val gesture = SelectionHapticsCoroutine(
            labelText, hintText, anchorView, enabled, inputFlow,
            restFlow, inDeltaFlow, outDeltaFlow, touchActiveFlow, pickupFlow,
        )
        // awaitEachGesture repeats the block for each gesture, reusing the single gesture object
        // built for this collect call.
        scope.awaitEachGesture { with(gesture) { run() } }
    }
}

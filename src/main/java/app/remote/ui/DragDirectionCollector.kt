package app.remote.ui

import U0.E_2
import U0.s_2
import Y0.p_2
import kotlinx.coroutines.coroutineScope
import q0.T_2

class DragDirectionCollector(
    private val forward: Boolean,
    private val offsetState: T_2<s_2?>,
    private val sizeState: T_2<s_2?>,
    private val scaleState: T_2<Float>,
    private val pivotState: T_2<s_2?>,
    private val rotationState: T_2<Float>,
    private val paddingState: T_2<p_2?>,
    private val sourceState: T_2<s_2?>
) {
    suspend fun collect(destination: E_2) {
        // The direction becomes a sign factor, 1f or -1f, for the gesture block.
        val forward = if (forward) 1f else -1f
        coroutineScope(DragGestureBlock(destination, forward, offsetState, sizeState, scaleState, pivotState, rotationState, paddingState, sourceState))
    }
    companion object {
        // Converts the change position through the layout coordinates while they are attached.
        @JvmStatic
        fun resolvedCoordinate(state: T_2<p_2?>, source: s_2): Float {
            val destination = source.c
            // Padding that fails its check is dropped and the destination is used unchanged.
            val padding = state.value?.takeIf { it.i() }
            return I0.c_2.e(padding?.O(destination) ?: destination)
        }
    }
}

/*
 * Builds a DragGestureBlock from the pointer input scope, a direction sign and the shared mutable
 * states for offset, size, scale, pivot, rotation, padding coordinates and source change, then
 * runs it through coroutineScope. The companion function gives a change's x position in root
 * coordinates when it can.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.coroutineScope

class DragDirectionCollector(
    private val forward: Boolean,
    private val offsetState: MutableState<PointerInputChange?>,
    private val sizeState: MutableState<PointerInputChange?>,
    private val scaleState: MutableState<Float>,
    private val pivotState: MutableState<PointerInputChange?>,
    private val rotationState: MutableState<Float>,
    private val paddingState: MutableState<LayoutCoordinates?>,
    private val sourceState: MutableState<PointerInputChange?>
) {
    suspend fun collect(destination: PointerInputScope) {
        // The local shadows the Boolean field, so the block receives 1f for true and -1f for
        // false.
        val forward = if (forward) 1f else -1f
        coroutineScope(DragGestureBlock(destination, forward, offsetState, sizeState, scaleState, pivotState, rotationState, paddingState, sourceState))
    }
    companion object {
        // Converts the change position through the layout coordinates while they are attached.
        @JvmStatic
        fun resolvedCoordinate(state: MutableState<LayoutCoordinates?>, source: PointerInputChange): Float {
            val destination = source.position
            // Missing or detached coordinates become null, so the x falls back to the raw local
            // position; for example, a position of (12, 40) yields 12.
            val padding = state.value?.takeIf { it.isAttached }
            return (padding?.localToRoot(destination) ?: destination).x
        }
    }
}

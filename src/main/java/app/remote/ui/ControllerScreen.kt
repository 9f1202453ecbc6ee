@file:JvmName("ControllerScreenKt")
@file:JvmMultifileClass

package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import app.haptics.ActionHaptics
import app.haptics.ActionType
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import remote.session.ViewportRect

// Helpers of the controller screen that its Java lambdas (StateSetterAction, ToggleCallback,
// DragOffsetLambda, ShowDialogAction, ConnectionCheckAction, TransitionCoroutine …) call.

/** The first index, read by the screen's state setters before a write (guess: 0). */
const val INDEX: Int = 0

/** The first page or item index (guess: 0). */
const val ZERO_INDEX: Int = 0

/** Flags of the controller screen read before a size change is handled (guess: no flag set). */
val controllerFlags: Int = 0

/** Writes [value] to a Boolean flag state. */
fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Records [event] as the current step of the connection transition in [state] and plays its
 * haptic feedback once per new step: a tap when the first frame shows or a retry starts, a warning
 * on failure and the "off" feedback when the back animation has finished (the mapping is a guess).
 */
fun applyConnectionTransition(haptics: ActionHaptics, state: MutableState<Any?>, event: TransitionEvent) {
    if (state.value == event) return
    state.value = event
    haptics.perform(
        when (event) {
            TransitionEvent.FIRST_FRAME, TransitionEvent.RETRY -> ActionType.TAP
            TransitionEvent.FAILURE -> ActionType.WARNING
            TransitionEvent.POP_FINISHED -> ActionType.TOGGLE_OFF
        },
    )
}

/**
 * Moves a dragged panel by the [packedOffset] drag delta (x in the high 32 bits, y in the low 32),
 * keeping its [width] x [height] box inside [viewport] (in px, from the [start] position).
 * [activeDragX]/[activeDragY] get the resulting position and [dragging] stays true until
 * [finished]. The clamping and the reading of start as the origin are guesses; [viewModel],
 * [deviceId] and [density] are handed in by the callers but not needed for the move.
 */
@Suppress("UNUSED_PARAMETER")
fun applyDragOffset(
    viewport: ViewportRect,
    viewModel: ControllerViewModel,
    dragX: MutableState<Float>,
    dragY: MutableState<Float>,
    deviceId: String,
    width: Float,
    height: Float,
    density: Density,
    startX: Float,
    startY: Float,
    activeDragX: MutableState<Float>,
    activeDragY: MutableState<Float>,
    dragging: MutableState<Boolean>,
    packedOffset: Long,
    finished: Boolean,
) {
    val dx = Float.fromBits((packedOffset ushr 32).toInt())
    val dy = Float.fromBits(packedOffset.toInt())
    val minX = viewport.x.toFloat() - startX
    val minY = viewport.y.toFloat() - startY
    dragX.value = (dragX.value + dx).coerceIn(minX, maxOf(minX, minX + viewport.width.toFloat() - width))
    dragY.value = (dragY.value + dy).coerceIn(minY, maxOf(minY, minY + viewport.height.toFloat() - height))
    activeDragX.value = startX + dragX.value
    activeDragY.value = startY + dragY.value
    dragging.value = !finished
}

/**
 * Runs a key, shortcut or image [action] for the input [target] in [scope]: the text typed so far
 * is sent first through [ime] (when [active]), and the action runs only while the editor
 * [generation] is still [activeGeneration] and the target still matches the controller's current
 * one; [pendingAction] is cleared as the action starts. Flushing with drain(includeComposing =
 * true) is a guess from SyncEngine's members.
 */
fun <T> launchPanelEffect(
    scope: CoroutineScope,
    ime: SyncEngine?,
    active: Boolean,
    generation: Long,
    target: RemoteInputTarget?,
    viewModel: ControllerViewModel,
    pendingAction: MutableState<T?>,
    activeGeneration: State<Long>,
    action: suspend () -> Unit,
) {
    scope.launch {
        if (active && ime != null && !ime.drain(true, false)) return@launch
        if (generation != activeGeneration.value) return@launch
        if (target != null && !target.matches(viewModel.connectionSettings)) return@launch
        pendingAction.value = null
        action()
    }
}

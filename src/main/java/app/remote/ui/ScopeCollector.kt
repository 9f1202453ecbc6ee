package app.remote.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer input block that runs the gesture loop for the given variant on every gesture. */
class ScopeCollector<T>(private val state: MutableState<T>, private val variant: Int) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Only 0 and 1 are matched; any other variant runs loop 2. awaitEachGesture reruns the
        // loop for each new gesture.
        when (variant) {
            0 -> scope.awaitEachGesture(CoroutineLoop(state, null, 0))
            1 -> scope.awaitEachGesture(CoroutineLoop(state, null, 1))
            else -> scope.awaitEachGesture(CoroutineLoop(state, null, 2))
        }
    }
}

package task

import androidx.compose.runtime.MutableState

/**
 * A task posted to a view's queue (UiCallbackDispatcher kind 8). Kind 17 stores value in state on the UI thread.
 * Guess: only kind 17 is posted, and it stores the surface's buffer size as the state's value.
 */
class PostedTask(
    private val value: Any?,
    private val kind: Int,
    private val state: Any?,
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            else -> (state as MutableState<Any?>).value = value
        }
    }
}

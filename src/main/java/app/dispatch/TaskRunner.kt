package app.dispatch

import androidx.compose.runtime.MutableState
import remote.session.GestureDispatcher

/**
 * A Runnable whose [kind] picks the task it runs on [target]: 17 clears a pending state once the
 * view that holds it has run its posted work (ControllerAction kind 6 posts it after attaching a
 * video track; clearing it is a guess from the name); 29 flushes a GestureDispatcher (its flushRunnable).
 */
class TaskRunner(val kind: Int, val target: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            17 -> (target as MutableState<Any?>).value = null
            29 -> (target as GestureDispatcher).flush()
            else -> error("TaskRunner: no task of kind $kind")
        }
    }
}

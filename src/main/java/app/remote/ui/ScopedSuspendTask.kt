/*
 * Pointer-input wait chosen by kind: 0 waits for the first press, consumed or not, and returns
 * Unit; any other kind returns waitForUpOrCancellation's result from the Main pass.
 */
package app.remote.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal class ScopedSuspendTask(private val kind: Int) {
    suspend fun AwaitPointerEventScope.run(): Any? {
        return when (kind) {
            0 -> {
                awaitFirstDown(requireUnconsumed = false)
                Unit
            }
            else -> waitForUpOrCancellation(PointerEventPass.Main)
        }
    }
}

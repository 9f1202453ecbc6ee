/*
 * A suspending scope function that runs block. The scope argument is not read, and both mode
 * branches call block the same way.
 */
package app.remote.ui

import kotlinx.coroutines.CoroutineScope

internal class SuspendStep(
    private val block: suspend () -> Unit,
    private val mode: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        when (mode) {
            0 -> block()
            else -> block()
        }
    }
}

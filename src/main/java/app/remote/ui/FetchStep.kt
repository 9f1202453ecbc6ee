/*
 * Suspends on the second value of owner, with kind choosing how it is unwrapped.
 */
package app.remote.ui

import kotlinx.coroutines.Deferred
import app.terminal.TerminalSession

suspend fun FetchStep(
    kind: Int,
    owner: Pair<*, *>,
): Any? {
    return when (kind) {
        // Kind 0 casts to TerminalSession and returns connect's result; any other kind awaits a
        // Deferred.
        0 -> (owner.second as TerminalSession).connect()
        1 -> (owner.second as Deferred<*>).await()
        2 -> (owner.second as Deferred<*>).await()
        3 -> (owner.second as Deferred<*>).await()
        else -> (owner.second as Deferred<*>).await()
    }
}

package app.remote.ui

import app.terminal.TerminalSession
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine body on a terminal [session], launched by the terminal screen's lifecycle observer
 * (LifecycleStateObserver): kind 15 runs when the screen stops and detaches the terminal, which keeps
 * running on the host until ON_START attaches it again. The continuation argument is the compiler's
 * and is not used. Only kind 15 is named by a caller; every kind detaches.
 */
class TerminalSessionLambda(
    private val session: TerminalSession,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.detach()
    }
}

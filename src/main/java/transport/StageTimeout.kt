package transport

import app.session.ConnectStage
import app.session.ConnectionFailureState
import app.session.StageTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** The name RemoteSession gives a connect stage's progress: the same states as [ConnectionFailureState]. */
typealias ClientConnectionState = ConnectionFailureState

/**
 * Runs [block] for at most [timeoutMs]; on timeout it throws [StageTimeoutException] for the stage [stage] names at
 * that moment (RemoteSession records the stage and its TIMEOUT state from it).
 */
suspend fun <T> withStageTimeout(timeoutMs: Long, stage: () -> ConnectStage, block: suspend CoroutineScope.() -> T): T =
    try {
        withTimeout(timeoutMs, block)
    } catch (e: TimeoutCancellationException) {
        throw StageTimeoutException(stage())
    }

/*
 * Waits out a debounce delay, treating a negative delay as zero, then enqueues the pending prefix
 * and schedules a flush, but only if nothing changed in the meantime.
 */
package app.remote.ui

import kotlinx.coroutines.delay

class DebounceContinuation(
    val delayMillis: Long,
    val viewState: ControllerState2,
    val expectedId: Long,
    val expectedSeq: Long
) {
    suspend fun run() {
        delay(delayMillis.coerceAtLeast(0L))
        // The job is cleared before the checks, so a new debounce can start even when this run
        // sends nothing.
        viewState.debounceJob = null
        val id = expectedId
        val epoch = viewState.epoch
        // Sends only if the epoch and sendId still match the captured values, the state is open
        // and unblocked, and the prefix is non-empty.
        if (id == epoch && expectedSeq == viewState.sendId && viewState.sendingDisabled && !viewState.isFinal && !viewState.closed && !viewState.suspended && !viewState.queueFull && !(viewState.stateFlow.value as RemoteImeState).blocked && viewState.prefix.length != 0 && viewState.isActiveCheck.invoke() && viewState.enqueue(viewState.prefix)) {
            viewState.scheduleFlush()
        }
    }
}

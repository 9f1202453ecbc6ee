package remote.session

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Runs a held press: waits for the given jobs, presses at [start] while [mid] is current,
 * then passes every change of [Hold.latest] on each 16 ms tick until the hold ends, is
 * cancelled or [mid] is no longer current. After 75 ticks without a move the keep-alive
 * callback is called. A press that was sent is released without cancellation at the end.
 */
internal suspend fun GestureController.holdContinuation(
    measureAction: Job?, paintAction: Job?,
    mid: String, hold: Hold, binding: Boolean, start: Pair<Any?, Any?>, name: String
) {
    // Set only once a press is sent, so the finally block never releases an unsent press.
    var pressed = false
    try {
        measureAction?.join()
        paintAction?.join()
        // The mid may have changed, or the hold been cancelled, while waiting on the jobs.
        if (currentMid() == mid && !hold.cancelled) {
            pressed = true
            if (binding) onPress(start.first, start.second) else inputSender.send(name, "down", start.first, start.second)
            var last = start
            var loops = 0
            while (!hold.cancelled && currentMid() == mid) {
                val latest = hold.latest
                if (latest != last) { onMove(latest.first, latest.second); last = latest; loops = 0 }
                // Checked after the move so the final position is passed before the release.
                if (hold.ended) break
                if (++loops >= 75) { onKeepAlive(); loops = 0 }
                delay(16)
            }
        }
    } catch (e: Exception) {
        // Exceptions after cancellation are not reported.
        if (!hold.cancelled) onError(e)
    } finally {
        if (pressed && currentMid() == mid) {
            // Non-cancellable so the release still runs when this coroutine was cancelled.
            withContext(NonCancellable) { releaseHold(name, hold) }
        }
        // Identity check: a newer hold may already have replaced this one.
        if (activeHold === hold) { activeHold = null; activeHoldState = null }
    }
}

package app.remote.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears a finished session signal and shows or hides the flag after fixed delays.
 */
class StatusResetJob {
    suspend fun resetSessionStatus(sessionSignal: MutableState<InteractionSignal?>) {
        val status = sessionSignal.value?.status
        // Only SUCCESS and NEUTRAL signals are cleared; a null signal or any other status stays
        // untouched.
        if (status != InteractionStatus.SUCCESS && status != InteractionStatus.NEUTRAL) return
        val elapsedMs = SystemClock.elapsedRealtime()
        // A signal that would produce a notice stays visible for 2.5 s before clearing.
        if (buildSessionNotice(sessionSignal.value, elapsedMs, false) != null) {
            delay(2500)
        }
        sessionSignal.value = null
    }

    suspend fun showFlag(visible: MutableState<Boolean>) {
        delay(8000)
        visible.value = true
    }

    suspend fun blinkFlag(visible: MutableState<Boolean>) {
        if (visible.value) {
            delay(1500)
            visible.value = false
        }
    }
}

/**
 * The notice a session signal shows once it has ended: its result text, else its failure detail; none for a missing
 * signal, or for a running one unless [includeRunning]. A guess: the first commit only calls it; [nowMs] (elapsed
 * realtime) is not needed for that.
 */
@Suppress("UNUSED_PARAMETER")
internal fun buildSessionNotice(signal: InteractionSignal?, nowMs: Long, includeRunning: Boolean): ActionItem? {
    if (signal == null || (signal.status == InteractionStatus.RUNNING && !includeRunning)) return null
    return signal.resultText ?: signal.connectionFailureDetail
}

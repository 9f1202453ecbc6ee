package diag

import android.util.Log

/**
 * Traces entry into the app's long-running coroutines (SwitchSourceCoroutine). A guess from the name: each entry is
 * logged with its caller at VERBOSE level under the tag "CoroutineTrace", only when that level is enabled.
 */
object CoroutineTrace {
    private const val TAG = "CoroutineTrace"

    fun enter() {
        if (!runCatching { Log.isLoggable(TAG, Log.VERBOSE) }.getOrDefault(false)) return
        val caller = Throwable().stackTrace.getOrNull(1)
        Log.v(TAG, "enter ${caller?.className}.${caller?.methodName}")
    }
}

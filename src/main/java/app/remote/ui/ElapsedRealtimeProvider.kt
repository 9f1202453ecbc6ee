package app.remote.ui

import android.os.SystemClock

// The clock of recovery deadlines: milliseconds since boot, sleep included.
fun interface ElapsedRealtimeProvider {
    operator fun invoke(): Long

    companion object {
        val instance = ElapsedRealtimeProvider { SystemClock.elapsedRealtime() }
    }
}

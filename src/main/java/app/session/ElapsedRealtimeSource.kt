/*
 * Supplies SystemClock.elapsedRealtime, milliseconds since boot including deep sleep, as a
 * zero-argument Long function.
 */
package app.session

import android.os.SystemClock

object ElapsedRealtimeSource : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}

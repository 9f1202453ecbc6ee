/*
 * Wraps SystemClock.elapsedRealtime, milliseconds since boot including deep sleep, as a plain
 * function.
 */
package app.evlabex

import android.os.SystemClock

/** 单调时钟，用于同一进程内的耗时测量。 */
internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}

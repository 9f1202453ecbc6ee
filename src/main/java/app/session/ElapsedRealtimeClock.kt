/*
 * Supplies milliseconds since boot, counting sleep, as a callable function value.
 */
package app.session

import android.os.SystemClock

public object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}

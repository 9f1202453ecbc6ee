package remote.session

import android.os.Handler
import android.os.Looper
import app.compare.TimedSession

/** Posts an action to the main thread; it runs there only while [generation] is still the lock's published one. */
class SessionUiQueue(private val lock: TimedSession) {
    private val handler = Handler(Looper.getMainLooper())

    fun post(generation: Long, action: () -> Unit) {
        handler.post { lock.runIfCurrent(generation, action) }
    }
}

package els.connection

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/** Log sink of the native connection: [initialized] guards the one-time callback install. */
object AppLogger {
    val initialized = AtomicBoolean(false)

    val logger = Logger("ElsConnection")

    class Logger(private val tag: String) {
        fun d(message: String) { Log.d(tag, message) }
        fun i(message: String) { Log.i(tag, message) }
        fun w(message: String) { Log.w(tag, message) }
        fun e(message: String) { Log.e(tag, message) }
    }
}

package app.session

import com.obdavan.remote.controller.reminder.ReminderNotificationKey
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class ScheduledTaskFunction(
    private val executor: Lazy<*>,
    /** Selects which of the two actions [invoke] performs. */
    private val kind: Int
) : Function1<Any, Any> {
    override fun invoke(input: Any): Any {
        // kind 0 schedules the Runnable after 250 ms; any other kind checks the String
        // against the Lazy set of active tags. A wrong input type throws ClassCastException.
        return when (kind) {
            0 -> {
                val task = input as Runnable
                (executor.value as ScheduledExecutorService).schedule(task, 250L, TimeUnit.MILLISECONDS)
                Unit
            }
            // The notifier's placeholder check: is the envelope's tag among the lazily read active tags.
            else -> ReminderNotificationKey.tag(input as String) in (executor.value as Set<*>)
        }
    }
}

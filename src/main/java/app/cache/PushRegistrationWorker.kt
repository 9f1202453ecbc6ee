package app.cache

import android.content.Context
import com.obdavan.remote.controller.reminder.ReminderPushRuntime
import java.util.concurrent.atomic.AtomicInteger

/**
 * Refreshes the reminder push registration: each [register] schedules the registration and inbox
 * sync (ReminderPushRuntime.enqueue) and counts as one attempt; [attempts] hands out the following
 * attempt numbers, which a failed registration is reported with.
 */
class PushRegistrationWorker(private val context: Context) {
    private val attempt = AtomicInteger()

    suspend fun register() {
        attempt.incrementAndGet()
        ReminderPushRuntime.enqueue(context)
    }

    fun attempts(): Iterator<Int> = generateSequence { attempt.incrementAndGet() }.iterator()
}

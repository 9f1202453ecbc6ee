/*
 * Runs the reminder background sync as a coroutine WorkManager job and turns its outcome into a
 * work result. An optional envelope id from the input data is passed to the sync. Cancellation is
 * rethrown so the job stops, and a fixed set of error messages counts as success. Any other
 * failure is recorded as a background registration failure and the job asks for a retry.
 */
package com.obdavan.remote.controller.reminder

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class ReminderBackgroundWorker(
    appContext: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(appContext, parameters) {
    override suspend fun doWork(): Result =
        runCatching {
            ReminderBackgroundSync(applicationContext).run(
                inputData.keyValueMap[ALREADY_PRESENTED_ENVELOPE_ID] as? String,
            )
        }.fold(
            onSuccess = { Result.success() },
            onFailure = { throwable ->
                if (throwable is CancellationException) throw throwable
                if (throwable.message in SAFE_NOOP_ERRORS) Result.success() else {
                    ReminderPushRuntime.recordRegistrationFailure(ReminderRegistrationOrigin.BACKGROUND, throwable)
                    Result.retry()
                }
            },
        )

    companion object {
        const val ALREADY_PRESENTED_ENVELOPE_ID = "already-presented-envelope-id"
        // Matched exactly against the failure's message, so a null or differently worded message
        // is not in the set and leads to a retry.
        private val SAFE_NOOP_ERRORS = setOf(
            "reminder-background-disabled",
            "reminder-background-account-mismatch",
            "reminder-push-not-configured",
            "reminder-registration-scope-ended",
            "reminder-privacy-consent-required",
        )
    }
}

/*
 * Handles one reminder wake: it initializes the push runtime, updates the system notification to
 * match the wake kind, then enqueues the wake.
 */
package com.obdavan.remote.controller.reminder

import android.content.Context

object ReminderWakeHandler {
    fun handle(context: Context, kind: ReminderWakeKind, notificationId: String?) {
        val appContext = context.applicationContext
        // A failed initialization stops here, so nothing is shown or enqueued.
        if (!ReminderPushRuntime.initialize(appContext)) return
        // Without a notification id the kind is ignored and only the wake is enqueued.
        if (notificationId != null) {
            val notifier = ReminderSystemNotifier(appContext)
            when (kind) {
                ReminderWakeKind.SILENT -> Unit
                ReminderWakeKind.IN_APP_NOTICE -> notifier.presentPlaceholder(notificationId)
                ReminderWakeKind.PRESENTED_ELSEWHERE ->
                    notifier.markAlreadyPresented(listOf(notificationId))
            }
        }
        ReminderPushRuntime.enqueueWake(appContext)
    }
}

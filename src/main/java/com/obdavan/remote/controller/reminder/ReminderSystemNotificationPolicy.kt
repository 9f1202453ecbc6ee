/*
 * Turns a reminder inbox item into a system-notification decision, or null when the user's
 * preferences suppress it.
 */
package com.obdavan.remote.controller.reminder

import com.obdavan.remote.controller.R
import app.remote.ui.LiteralText
import app.remote.ui.ResourceString

object ReminderSystemNotificationPolicy {
    fun decide(preferences: MobileReminderPreferences, item: ReminderInboxItem): ReminderSystemNotificationDecision? {
        // If reminders are off, system notifications are off or do-not-disturb is on, the result
        // is null and nothing is built.
        if (!preferences.receiveReminders || !preferences.systemNotifications || preferences.doNotDisturb) return null
        // Fallback body text used when the event carries no body of its own
        val noticeId = when (item.event.kind) {
            "approval-requested" -> R.string.reminder_kind_approval_requested
            "approval-result" -> R.string.reminder_kind_approval_result
            "task-completed" -> R.string.reminder_kind_task_completed
            "task-failed" -> R.string.reminder_kind_task_failed
            "task-running" -> R.string.reminder_kind_task_running
            "waiting" -> R.string.reminder_kind_waiting
            "warning" -> R.string.reminder_kind_warning
            "text" -> R.string.reminder_kind_text
            "reply-result" -> R.string.reminder_kind_reply_result
            else -> R.string.reminder_kind_generic
        }
        val titleText = item.event.title
        // The title is the event's own text, and a non-null event body wins over the kind text, so
        // a "warning" event with no body shows reminder_kind_warning; only "approval-requested"
        // and "waiting" events are marked urgent.
        return ReminderSystemNotificationDecision(
            title = LiteralText(titleText),
            body = item.event.body?.let { LiteralText(it) } ?: ResourceString(noticeId),
            urgent = item.event.kind == "approval-requested" || item.event.kind == "waiting",
        )
    }
}

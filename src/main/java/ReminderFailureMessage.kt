import com.obdavan.remote.controller.reminder.ReminderNotice

/**
 * The settings notice for a reminder registration that failed with [code] (ReminderToggleCoroutine); the same codes as
 * the foreground restore's (UiCallbackDispatcher kind 7).
 */
internal fun reminderFailureMessage(code: String?): ReminderNotice = when (code) {
    "reminder-encryption-directory-mismatch" -> ReminderNotice.KEY_DIRECTORY_PENDING
    "reminder-push-not-configured" -> ReminderNotice.UNAVAILABLE
    else -> ReminderNotice.CONNECTION_RETRY
}

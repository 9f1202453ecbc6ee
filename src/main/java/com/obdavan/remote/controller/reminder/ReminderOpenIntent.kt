package com.obdavan.remote.controller.reminder

import android.content.Context
import android.content.Intent
import com.obdavan.remote.controller.MainActivity

/** Starts or brings up MainActivity, with the reminder to open when the id is known. */
internal fun openCodowIntent(context: Context, envelopeId: String?): Intent =
    Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        envelopeId?.takeIf(ENVELOPE_ID::matches)?.let { id ->
            ReminderOpenIntentContract.extras(id, null).forEach { (key, value) -> putExtra(key, value) }
        }
    }

/**
 * Takes the reminder that a notification tap carries into MainActivity: its open summary goes on
 * the shared board, and the open request is posted only the first time this envelope is opened.
 * The reminder extras are removed from the intent, so a redelivered intent opens nothing again.
 */
internal fun acceptReminderOpen(context: Context, intent: Intent?, nowElapsedMillis: Long): ReminderOpenRequest? {
    val extras = intent?.extras ?: return null
    val values = extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
    val request = ReminderOpenIntentContract.request(values) ?: return null
    ReminderOpenIntentContract.consumedKeys.forEach(intent::removeExtra)
    ReminderOpenBoard.shared.record(request.summary)
    if (!ReminderOpenOnce.of(context).claim(request.envelopeId)) return null
    ReminderOpenBoard.shared.requestOpen(request.envelopeId, nowElapsedMillis)
    return request
}

/*
 * Turns Firebase messages into reminder wakes. The kind depends on whether the message carries a
 * notification payload. It also wakes on dropped messages and re-enqueues push setup when the
 * token changes.
 */
package com.obdavan.remote.controller.reminder

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.HashMap

class CodowFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    // Copies the message data into a HashMap before parsing; a null id drops the message.
    val messageEnvelopeId = ReminderWakeContract.fcmEnvelopeId(HashMap(message.data)) ?: return
    ReminderWakeHandler.handle(
      applicationContext,
      if (message.notification == null) {
        // A data-only message wakes silently, while one with a notification payload is treated as
        // an in-app notice.
        ReminderWakeKind.SILENT
      } else {
        ReminderWakeKind.IN_APP_NOTICE
      },
      messageEnvelopeId,
    )
  }

  override fun onDeletedMessages() {
    // The dropped messages are unknown, so this is a generic wake with no id.
    ReminderWakeHandler.handle(applicationContext, ReminderWakeKind.SILENT, null)
  }

  override fun onNewToken(token: String) {
    // The new token itself is ignored here; the enqueued work is started with only the context.
    ReminderPushRuntime.enqueue(applicationContext)
  }
}

/*
 * Receives Aliyun push callbacks and turns valid reminder envelopes into ReminderWakeHandler wakes
 * of the right kind. Any payload the contract object rejects is ignored. showNotificationNow
 * records the envelope it suppressed, and onNotification checks that record to avoid a second
 * wake.
 */
package com.obdavan.remote.controller.reminder

import android.content.Context
import android.os.SystemClock
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage

class CodowAliyunMessageReceiver : MessageReceiver() {
  /**
   * Holds only the latest declined id, per receiver instance.
   */
  private var declinedEnvelopeId: String? = null

  override fun onMessage(context: Context, message: CPushMessage) {
    if (
      AliyunNotificationWakeContract.messageEnvelopeId(message.content) == null
    ) {
      return
    }
    // The id parsed above is checked but not passed on; this wake carries null.
    ReminderWakeHandler.handle(context, ReminderWakeKind.SILENT, null)
  }

  override fun onNotification(
    context: Context,
    title: String,
    summary: String,
    extraMap: Map<String, String>,
  ) {
    val envelopeId = AliyunNotificationWakeContract.envelopeId(extraMap) ?: return
    // Skips the notice already handled in showNotificationNow.
    if (envelopeId == declinedEnvelopeId) return
    ReminderWakeHandler.handle(
      context,
      ReminderWakeKind.PRESENTED_ELSEWHERE,
      envelopeId,
    )
  }

  override fun onNotificationOpened(
    context: Context,
    title: String,
    summary: String,
    extraMap: Map<String, String>,
  ) {
    val envelopeId = AliyunNotificationWakeContract.envelopeId(extraMap) ?: return
    // Records the open request with the monotonic clock before waking, so it is unaffected by
    // wall-clock changes.
    ReminderOpenBoard.shared.requestOpen(envelopeId, SystemClock.elapsedRealtime())
    ReminderWakeHandler.handle(
      context,
      ReminderWakeKind.PRESENTED_ELSEWHERE,
      envelopeId,
    )
  }

  override fun onNotificationRemoved(context: Context, messageId: String) = Unit

  // Reminder notices are not shown by the SDK here; the declined id keeps
  // onNotification from waking again for the same envelope.
  override fun showNotificationNow(
    context: Context,
    extraMap: Map<String, String>?,
  ): Boolean {
    // Non-reminder payloads keep the SDK's default display.
    val envelopeId = ReminderWakeContract.aliyunNoticeEnvelopeId(extraMap)
      ?: return super.showNotificationNow(context, extraMap)
    declinedEnvelopeId = envelopeId
    ReminderWakeHandler.handle(context, ReminderWakeKind.IN_APP_NOTICE, envelopeId)
    // Returning false keeps the SDK from showing this notice.
    return false
  }
}

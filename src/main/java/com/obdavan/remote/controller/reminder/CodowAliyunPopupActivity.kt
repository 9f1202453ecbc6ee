/*
 * Trampoline activity for Aliyun vendor-channel notification taps. It parses the envelope id from
 * the "body" extra, wakes the reminder handler, then starts the main app and finishes itself.
 */
package com.obdavan.remote.controller.reminder

import android.content.Intent
import android.os.Bundle
import com.alibaba.sdk.android.push.AndroidPopupActivity

class CodowAliyunPopupActivity : AndroidPopupActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The id is read before the superclass handles the intent.
    val envelopeId = vendorEnvelopeId(intent)
    super.onCreate(savedInstanceState)
    openCodow(envelopeId)
  }

  override fun onNewIntent(intent: Intent) {
    val envelopeId = vendorEnvelopeId(intent)
    super.onNewIntent(intent)
    openCodow(envelopeId)
  }

  private fun vendorEnvelopeId(intent: Intent?) =
    AliyunVendorNotificationContract.envelopeId(intent?.getStringExtra("body"))

  private fun openCodow(envelopeId: String?) {
    ReminderWakeHandler.handle(applicationContext, ReminderWakeKind.PRESENTED_ELSEWHERE, envelopeId)
    // A null id is still forwarded when the body fails to parse.
    startActivity(openCodowIntent(this, envelopeId))
    finish()
  }
}

/*
 * Receives WeChat pay callbacks and completes the one pending payment in PaymentStateHolder. Both
 * onCreate and onNewIntent run handle, which closes the activity unless an app id is set, the
 * privacy receipt is valid and a pending result is still active. It then passes the intent to the
 * SDK, which calls onReq or onResp. onResp completes the pending result only when the callback's
 * order id matches, and it always finishes the activity.
 */
package com.obdavan.remote.controller.wxapi

import app.commerce.PayOutcome
import app.commerce.PaymentStateHolder
import app.privacy.PrivacyAcknowledgementStore

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private fun handle(intent: Intent?) {
        val appId = "WECHAT_APP_ID_PLACEHOLDER".trim()
        if (appId.isEmpty() || intent == null) {
            finish()
            return
        }
        if (!PrivacyAcknowledgementStore(this).hasValidReceipt()) {
            finish()
            return
        }
        // Only forward the callback while a payment is still waiting for its result.
        val hasPendingPayment = synchronized(PaymentStateHolder.lock) {
            PaymentStateHolder.pendingPayment?.result?.isActive == true
        }
        if (!hasPendingPayment) {
            finish()
            return
        }

        // Any exception from creating or using the API becomes false, so a failed handoff closes
        // the activity instead of crashing it. detach runs in finally whether handleIntent returns
        // or throws.
        val delivered = runCatching {
            val api: IWXAPI = WXAPIFactory.createWXAPI(this, appId, true)
            try {
                // The receipt is checked again right before delivery, so if it no longer holds,
                // nothing reaches the SDK.
                if (!PrivacyAcknowledgementStore(this).hasValidReceipt()) {
                    false
                } else {
                    api.handleIntent(intent, this)
                }
            } finally {
                api.detach()
            }
        }.getOrDefault(false)

        // When delivery succeeds the activity stays open until onReq or onResp finishes it.
        if (!delivered) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the stored intent makes later getIntent calls see this callback, not the
        // launching one.
        setIntent(intent)
        handle(intent)
    }

    override fun onReq(request: BaseReq) {
        finish()
    }

    override fun onResp(response: BaseResp) {
        if (!PrivacyAcknowledgementStore(this).hasValidReceipt()) {
            finish()
            return
        }
        if (response.type != ConstantsAPI.COMMAND_PAY_BY_WX || response !is PayResp) {
            finish()
            return
        }

        // The order id may come back in either field; it must resolve to exactly one value.
        val callbackOrderIds = listOf(response.extData, response.transaction)
            .mapNotNull { it?.takeIf { value -> value.isNotBlank() } }
            .distinct()
        // For example, extData "A" with transaction "A" gives one id. "A" with "B" gives two, and
        // both blank give zero, and either case is ignored.
        if (callbackOrderIds.size != 1) {
            finish()
            return
        }
        // Every other code, such as a communication error, maps to FAILED.
        val outcome = when (response.errCode) {
            BaseResp.ErrCode.ERR_OK -> PayOutcome.ACCEPTED
            BaseResp.ErrCode.ERR_USER_CANCEL -> PayOutcome.CANCELLED
            else -> PayOutcome.FAILED
        }
        val orderId = callbackOrderIds.single()
        synchronized(PaymentStateHolder.lock) {
            val pending = PaymentStateHolder.pendingPayment
            // Checking and clearing under the lock means a repeat callback finds null, so the
            // result completes once. A different order id leaves the pending payment untouched.
            if (pending != null && pending.orderId == orderId) {
                PaymentStateHolder.pendingPayment = null
                pending.result.complete(outcome)
            }
        }
        finish()
    }
}

/*
 * Sends a WeChat app payment and suspends until its result arrives or a timeout passes.
 * registerApp must first create and register the SDK api, because isAvailable needs both. launch
 * records the request as the single pending payment in PaymentStateHolder, sends it and awaits the
 * deferred stored there. Each failure path after that removes the entry again.
 */
package app.commerce

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class WeChatPayLauncher(
    private val appId: String,
    private val enabledCheck: () -> Boolean,
    private val apiFactory: () -> IWXAPI,
) {
    /**
     * registerApp creates it lazily from apiFactory and clears it when enabledCheck has turned
     * false.
     */
    private var api: IWXAPI? = null

    private var registered = false

    fun isAvailable(): Boolean =
        enabledCheck() &&
            registered &&
            runCatching {
                val currentApi = api
                currentApi != null &&
                    currentApi.isWXAppInstalled &&
                    currentApi.wxAppSupportAPI >= PAY_SUPPORTED_SDK_INT
            }.getOrDefault(false)

    suspend fun launch(request: WeChatAppPayLaunchRequest): PayOutcome {
        if (request.appId != appId) throw IllegalArgumentException("wechat-app-id-mismatch")
        if (!isAvailable()) throw IllegalStateException("wechat-app-pay-unavailable")
        val currentApi = api ?: throw IllegalStateException("Required value was null.")
        val orderId = request.orderId
        // launch only awaits this deferred, so it resolves when something completes the one held
        // in PaymentStateHolder.pendingPayment.
        val result = CompletableDeferred<PayOutcome>()
        synchronized(PaymentStateHolder.lock) {
            // The lock and the slot are global, so a second payment is refused while one is
            // pending, even from another launcher.
            if (PaymentStateHolder.pendingPayment != null) throw IllegalStateException("wechat-payment-already-pending")
            PaymentStateHolder.pendingPayment = PendingPayment(orderId, result)
        }
        val payReq = PayReq().apply {
            this.appId = request.appId
            partnerId = request.partnerId
            prepayId = request.prepayId
            packageValue = request.packageValue
            nonceStr = request.nonceStr
            timeStamp = request.timeStamp
            sign = request.sign
            extData = request.orderId
            transaction = request.orderId
        }
        if (!payReq.checkArgs()) {
            clearPending(orderId, result)
            throw IllegalStateException("invalid-wechat-pay-request")
        }
        // enabledCheck is read again just before sending. A false result, an exception or a
        // rejected send all end as a launch failure.
        if (!runCatching { enabledCheck() && currentApi.sendReq(payReq) }.getOrDefault(false)) {
            clearPending(orderId, result)
            throw IllegalStateException("wechat-pay-launch-failed")
        }
        return try {
            withTimeout(PAYMENT_RESULT_TIMEOUT_MILLIS) { result.await() }
        } catch (_: TimeoutCancellationException) {
            clearPending(orderId, result)
            PayOutcome.FAILED
        } catch (cancelled: CancellationException) {
            clearPending(orderId, result)
            throw cancelled
        }
    }

    fun registerApp() {
        if (!enabledCheck()) return
        val currentApi = api ?: runCatching { apiFactory() }.getOrNull()?.also { api = it } ?: return
        if (!enabledCheck()) {
            runCatching { currentApi.detach() }
            api = null
            registered = false
            return
        }
        // Registration is attempted only while registered is false, so a failed attempt is retried
        // on the next call.
        if (!registered) registered = runCatching { currentApi.registerApp(appId) }.getOrDefault(false)
        isAvailable()
    }

    private fun clearPending(orderId: String, result: CompletableDeferred<PayOutcome>) {
        synchronized(PaymentStateHolder.lock) {
            val pending = PaymentStateHolder.pendingPayment
            // The entry is cleared only if it still belongs to this order and deferred, so a newer
            // pending payment is left in place.
            if (pending?.orderId == orderId && pending.result == result) PaymentStateHolder.pendingPayment = null
        }
    }

    private companion object {
        // Minimum WeChat client API level accepted for app payments.
        const val PAY_SUPPORTED_SDK_INT = 570425345
        const val PAYMENT_RESULT_TIMEOUT_MILLIS = 600_000L
    }
}

package app.commerce

import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The checkout state machine (PaymentFlow): order, launch and confirmation phases and their error paths. */
class CheckoutProcessTest {
    private val product = MobileCommerceProduct(1800, "wechat-app-pay", "pro.year", "plan-pro", "pro", "Pro", "CNY")
    private val ready = MobilePurchasePresentation(true, ProviderStatus.READY, listOf(product), "pro.year")
    private val published = mutableListOf<MobilePurchasePresentation>()
    private val keys = mutableListOf<String>()
    private var quote: MobileCheckoutPrice? = null
    private var outcome = PayOutcome.ACCEPTED
    private var confirmation = ConfirmResult.FULFILLED
    private var orderError: Throwable? = null
    private var launches = 0
    private var active = true
    private var nextKey = "request-key-1"

    private val flow = PaymentFlow(
        orderCreator = { productId, key ->
            keys += key
            orderError?.let { throw it }
            MobileCheckoutLaunch(productId, "order-0001", quote) { launches++; outcome }
        },
        paymentConfirmer = { confirmation },
        isCheckEnabled = { true },
        fallbackMessage = ResourceString(R.string.user_wechat_sdk_unavailable),
        productIdProvider = { nextKey },
        isActive = { active },
    )

    private fun buy(from: MobilePurchasePresentation = ready) =
        runBlocking { flow.purchase(from, from.buildAttempt(), published::add) }

    @Test
    fun purchasePassesThroughEachPhaseAndFulfilmentClearsTheAttempt() {
        val done = buy()
        assertEquals(
            listOf(ProviderStatus.CREATING_ORDER, ProviderStatus.AWAITING_PROVIDER, ProviderStatus.CONFIRMING, ProviderStatus.COMPLETED),
            published.map { it.phase },
        )
        assertNull(done.attempt)
        assertEquals(listOf("request-key-1"), keys)
    }

    @Test
    fun staleAttemptIsIgnored() {
        val stale = ready.buildAttempt()
        val current = ready.copy(message = ResourceString(R.string.user_purchase_cancelled))
        assertSame(current, runBlocking { flow.purchase(current, stale, published::add) })
        assertTrue(published.isEmpty() && keys.isEmpty())
    }

    @Test
    fun unavailableProviderFailsWithoutAnOrder() {
        val noSdk = PaymentFlow({ _, _ -> error("no order") }, { confirmation }, { false },
            ResourceString(R.string.user_wechat_sdk_unavailable), { nextKey }, { true })
        val failed = runBlocking { noSdk.purchase(ready, ready.buildAttempt(), published::add) }
        assertEquals(ProviderStatus.FAILED, failed.phase)
        assertEquals(ResourceString(R.string.user_wechat_sdk_unavailable), failed.message)
    }

    @Test
    fun changedQuoteStopsBeforeLaunchAndKeepsTheOrder() {
        quote = MobileCheckoutPrice("CNY", 2000)
        val repriced = buy()
        assertEquals(ProviderStatus.AWAITING_PRICE_CONFIRMATION, repriced.phase)
        assertEquals("order-0001", repriced.attempt?.orderId)
        assertEquals(quote, repriced.attempt?.quotedPrice)
        assertEquals(0, launches)
    }

    @Test
    fun cancelledLaunchIsRetriedWithTheSameRequestKey() {
        outcome = PayOutcome.CANCELLED
        confirmation = ConfirmResult.PENDING
        val cancelled = buy()
        assertEquals(ProviderStatus.CANCELLED, cancelled.phase)
        nextKey = "request-key-2"
        outcome = PayOutcome.ACCEPTED
        confirmation = ConfirmResult.FULFILLED
        assertEquals(ProviderStatus.COMPLETED, buy(cancelled).phase)
        assertEquals(listOf("request-key-1", "request-key-1"), keys)
    }

    @Test
    fun errorBeforeAnOrderFailsButAfterItStaysPending() {
        orderError = IllegalStateException("network")
        assertEquals(ProviderStatus.FAILED, buy().phase)
        orderError = null
        val failingConfirm = PaymentFlow({ id, _ -> MobileCheckoutLaunch(id, "order-0001", null) { outcome } },
            { error("network") }, { true }, ResourceString(R.string.user_wechat_sdk_unavailable), { nextKey }, { true })
        val pending = runBlocking { failingConfirm.purchase(ready, ready.buildAttempt(), published::add) }
        assertEquals(ProviderStatus.PENDING, pending.phase)
        assertEquals("order-0001", pending.attempt?.orderId)
    }

    @Test
    fun orderInProgressFailsAndDropsTheFreshAttempt() {
        orderError = InvalidReferralCodeException("purchase-in-progress")
        val failed = buy()
        assertEquals(ResourceString(R.string.user_purchase_already_in_progress), failed.message)
        assertNull(failed.attempt)
    }

    @Test
    fun closedOrderEndsTheAttempt() {
        orderError = InvalidReferralCodeException("payment-order-closed")
        val closed = buy()
        assertEquals(ProviderStatus.CLOSED, closed.phase)
        assertNull(closed.attempt)
    }

    @Test
    fun sessionEventSettlesBackToReadyWithItsMessage() {
        orderError = InvalidReferralCodeException("commerce-account-deleted")
        val settled = buy()
        assertEquals(ProviderStatus.READY, settled.phase)
        assertEquals(ResourceString(R.string.commerce_restore_account_changed), settled.message)
    }

    @Test
    fun retiredOwnerGetsNoFurtherState() {
        val retiring = PaymentFlow({ id, _ -> active = false; MobileCheckoutLaunch(id, "order-0001", null) { outcome } },
            { confirmation }, { true }, ResourceString(R.string.user_wechat_sdk_unavailable), { nextKey }, { active })
        val thrown = runCatching { runBlocking { retiring.purchase(ready, ready.buildAttempt(), published::add) } }
        assertTrue(thrown.exceptionOrNull() is CancellationException)
        assertEquals(listOf(ProviderStatus.CREATING_ORDER), published.map { it.phase })
    }

    @Test
    fun confirmingARepricedOrderThatIsStillPendingKeepsWaiting() {
        quote = MobileCheckoutPrice("CNY", 2000)
        val repriced = buy()
        confirmation = ConfirmResult.PENDING
        val still = runBlocking { flow.confirmPayment(repriced, published::add) }
        assertEquals(ProviderStatus.AWAITING_PRICE_CONFIRMATION, still.phase)
        confirmation = ConfirmResult.FULFILLED
        assertEquals(ProviderStatus.COMPLETED, runBlocking { flow.confirmPayment(repriced, published::add) }.phase)
    }

    @Test
    fun confirmationNeedsAnOrder() {
        assertSame(ready, runBlocking { flow.confirmPayment(ready, published::add) })
        assertTrue(published.isEmpty())
    }
}

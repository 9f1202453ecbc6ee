/*
 * Drives one checkout through order creation, provider launch and server confirmation. Each step
 * becomes a new MobilePurchasePresentation that is handed to the caller's emit callback before the
 * flow moves on. The primary constructor takes the steps as functions, and the two secondary
 * constructors wire them from a PaymentRepository and either a PaymentLauncher or a
 * WeChatPayLauncher. purchase runs the whole sequence and can stop early to await price
 * confirmation, while confirmPayment re-queries an order already recorded on the attempt. Every
 * publish and every point after a suspending call first checks isActive, so a retired owner ends
 * the flow with a CancellationException instead of receiving a stale update.
 */
package app.commerce

import com.obdavan.remote.controller.R
import app.commerce.PaymentStateHolder.withFailure
import app.remote.ui.ResourceString
import java.util.concurrent.CancellationException

/**
 * Runs the order, launch and confirmation steps of a checkout and publishes every intermediate state.
 */
internal class PaymentFlow(
    val orderCreator: suspend (productId: String, idempotencyKey: String) -> MobileCheckoutLaunch<PayOutcome>,
    val paymentConfirmer: suspend (orderId: String) -> ConfirmResult,
    val isCheckEnabled: () -> Boolean,
    val fallbackMessage: ResourceString,
    val productIdProvider: () -> String,
    val isActive: () -> Boolean,
) {
    /**
     * Builds the flow from one repository and a PaymentLauncher: orders are created with
     * createAlipayOrder, confirmed with confirmAlipay, and the launcher's canLaunch decides
     * whether a purchase may start.
     */
    constructor(
        confirmer: PaymentRepository,
        provider: PaymentLauncher,
        state: () -> Boolean,
    ) : this(
        orderCreator = { productId, key -> confirmer.createAlipayOrder(productId, key, provider) },
        paymentConfirmer = confirmer::confirmAlipay,
        isCheckEnabled = provider::canLaunch,
        fallbackMessage = ResourceString(R.string.user_alipay_not_launched),
        productIdProvider = confirmer::productId,
        isActive = state,
    )

    /**
     * Uses one repository to create orders and a second to confirm them; new attempts take their
     * product id from checkoutConfirmer, and isAvailable on the launcher decides whether a
     * purchase may start.
     */
    constructor(
        checkoutConfirmer: PaymentRepository,
        paymentConfirmer: PaymentRepository,
        provider: WeChatPayLauncher,
        state: () -> Boolean,
    ) : this(
        orderCreator = { productId, key -> checkoutConfirmer.createWechatOrder(productId, key, provider) },
        paymentConfirmer = paymentConfirmer::confirm,
        isCheckEnabled = provider::isAvailable,
        fallbackMessage = ResourceString(R.string.user_wechat_sdk_unavailable),
        productIdProvider = checkoutConfirmer::productId,
        isActive = state,
    )

    /**
     * Maps a server confirmation result onto the presentation. cancelledLaunch matters only for
     * PENDING: a launch the user backed out of is shown as CANCELLED, otherwise as pending, and in
     * both cases the attempt is kept for a later confirmPayment.
     */
    fun MobilePurchasePresentation.withResult(
        result: ConfirmResult,
        cancelledLaunch: Boolean,
    ): MobilePurchasePresentation = when (result) {
        // Completion clears the message, the attempt and parkedAttempts, which leaves nothing to
        // confirm.
        ConfirmResult.FULFILLED -> copy(
            phase = ProviderStatus.COMPLETED,
            message = null,
            attempt = null,
            parkedAttempts = emptyMap(),
        )
        ConfirmResult.PENDING -> copy(
            phase = if (cancelledLaunch) ProviderStatus.CANCELLED else ProviderStatus.PENDING,
            message = if (cancelledLaunch) ResourceString(R.string.user_purchase_cancelled)
            else ResourceString(R.string.user_wechat_payment_pending),
        )
        // A closed order drops the attempt but, unlike FULFILLED, leaves parkedAttempts untouched.
        ConfirmResult.CLOSED -> copy(
            phase = ProviderStatus.CLOSED,
            message = ResourceString(R.string.user_payment_order_closed),
            attempt = null,
        )
    }

    /**
     * Picks the fallback state for an error with no more specific mapping. The code
     * 'payment-order-closed' is treated as a CLOSED result. Otherwise an attempt that already has
     * an order id is shown as pending and keeps that id for confirmPayment, and one without an
     * order id becomes a failure.
     */
    fun failureState(
        base: MobilePurchasePresentation,
        error: Throwable,
    ): MobilePurchasePresentation {
        ensureActive()
        val code = (error as? InvalidReferralCodeException)?.code
        if (code == "payment-order-closed") return base.withResult(ConfirmResult.CLOSED, false)
        return if (base.attempt?.orderId != null) {
            base.copy(
                phase = ProviderStatus.PENDING,
                message = ResourceString(R.string.user_wechat_payment_pending),
            )
        } else {
            base.withFailure(ResourceString(R.string.user_wechat_checkout_unavailable))
        }
    }

    // Aborts the running step once the owner no longer accepts updates.
    fun ensureActive() {
        if (!isActive()) throw CancellationException("checkout-operation-retired")
    }

    /**
     * Every state change passes through here, so nothing reaches emit after isActive turns false;
     * the check throws instead.
     */
    fun publish(
        state: MobilePurchasePresentation,
        emit: (MobilePurchasePresentation) -> Unit,
    ) {
        ensureActive()
        emit(state)
    }

    /**
     * Returns current unchanged when it does not match attempt. Returns a failure with
     * fallbackMessage when the launcher or the presentation reports that payment is unavailable.
     * Otherwise it publishes CREATING_ORDER, AWAITING_PROVIDER, CONFIRMING and then the result,
     * unless the order's quoted price differs from attempt.price.
     */
    suspend fun purchase(
        current: MobilePurchasePresentation,
        attempt: PurchaseAttempt?,
        emit: (MobilePurchasePresentation) -> Unit,
    ): MobilePurchasePresentation {
        ensureActive()
        if (!current.matches(attempt)) return current
        if (!isCheckEnabled() || !current.available) {
            return current.withFailure(fallbackMessage)
        }
        val provider = attempt!!.product!!.providerProductId
        var state = current
        try {
            // A resumed attempt keeps its requestKey, so creating the order again sends the same
            // idempotency key. Without an attempt, a new one is built from productIdProvider and
            // the provider product id.
            val resumingAttempt = current.attempt ?: MobileCheckoutAttempt(productIdProvider(), provider, null, null)
            // A resumed attempt for another product throws IllegalArgumentException, which the
            // generic Throwable handler below turns into a failure state.
            require(resumingAttempt.providerProductId == provider) { "purchase-attempt-product-mismatch" }
            state = current.copy(
                phase = ProviderStatus.CREATING_ORDER,
                selectedProviderProductId = provider,
                message = null,
                attempt = resumingAttempt,
            )
            publish(state, emit)
            val order = orderCreator(provider, resumingAttempt.requestKey)
            // Checked again after each suspending call, because the owner may have retired while
            // the call was running.
            ensureActive()
            require(order.providerProductId == attempt.product!!.providerProductId) { "purchase-product-mismatch" }
            // A resumed attempt that already holds an order id must get that same order back from
            // orderCreator.
            require(resumingAttempt.orderId == null || resumingAttempt.orderId == order.orderId) {
                "purchase-order-mismatch"
            }
            // The order id is stored before the price check, so a repricing state still carries it
            // for confirmPayment.
            state = state.copy(attempt = resumingAttempt.copy(orderId = order.orderId))
            // With no quoted price, both the currency check and the repricing stop are skipped.
            order.price?.let { quotedPrice ->
                require(quotedPrice.currency == attempt.product!!.currency) { "purchase-currency-mismatch" }
                state = state.copy(attempt = state.attempt!!.copy(quotedPrice = quotedPrice))
                // Example: if attempt.price is 6.00 and the quote is 8.00 in the same currency,
                // the flow publishes AWAITING_PRICE_CONFIRMATION and returns without launching the
                // provider, keeping the quote on the attempt.
                if (quotedPrice != attempt.price) {
                    val repricing =
                        state.copy(
                            phase = ProviderStatus.AWAITING_PRICE_CONFIRMATION,
                            message = ResourceString(R.string.user_payment_order_repriced),
                        )
                    publish(repricing, emit)
                    return repricing
                }
            }
            state = state.copy(
                phase = ProviderStatus.AWAITING_PROVIDER,
                message = null,
            )
            publish(state, emit)
            // The launch outcome is used only to tell a cancelled launch apart from a pending one
            // when confirmation still reports PENDING.
            val outcome = order.launch()
            ensureActive()
            state = state.copy(phase = ProviderStatus.CONFIRMING, message = null)
            publish(state, emit)
            val confirmed = paymentConfirmer(order.orderId)
            ensureActive()
            return state.withResult(confirmed, outcome == PayOutcome.CANCELLED).also { publish(it, emit) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            val code = (error as? InvalidReferralCodeException)?.code
            // Codes listed in CommerceEvents.EVENT_NAMES take their message from
            // PaymentStateHolder.errorResourceFor, applied to the state reached so far, and skip
            // every mapping below.
            if (code in CommerceEvents.EVENT_NAMES) {
                val codedPublicError = state.withMessage(PaymentStateHolder.errorResourceFor(code))
                publish(codedPublicError, emit)
                return codedPublicError
            }
            // Google Play codes count only when state.provider is 'google-play'.
            // 'purchase-in-progress' gets its own message only during CREATING_ORDER, before any
            // order id is recorded.
            val failure = when {
                state.provider == "google-play" && code == "google-play-price-changed" ->
                    state.withFailure(ResourceString(R.string.user_payment_order_repriced))
                state.provider == "google-play" && code == "google-play-not-launched" ->
                    state.withFailure(ResourceString(R.string.user_google_play_not_launched))
                state.phase == ProviderStatus.CREATING_ORDER &&
                    state.attempt?.orderId == null &&
                    code == "purchase-in-progress" ->
                    state.withFailure(ResourceString(R.string.user_purchase_already_in_progress))
                else -> failureState(state, error)
            }
            // A freshly started attempt that failed while its order was being created is discarded.
            val finalFailure = if (current.attempt == null && state.phase == ProviderStatus.CREATING_ORDER &&
                (
                    code == "wechat-prepare-not-started" ||
                        code == "purchase-in-progress" ||
                        code == "google-play-price-changed"
                    )
            ) {
                // Example: a new purchase (current.attempt null) that fails in CREATING_ORDER with
                // 'purchase-in-progress' publishes a failure with no attempt, so the next call
                // builds a new one. A resumed attempt keeps its attempt.
                failure.copy(attempt = null)
            } else {
                failure
            }
            publish(finalFailure, emit)
            return finalFailure
        }
    }

    /**
     * Re-queries the confirmation for an order that purchase already created. Returns current
     * untouched unless it is retryable and its attempt holds an order id. Otherwise it publishes
     * CONFIRMING and then the mapped result.
     */
    suspend fun confirmPayment(
        current: MobilePurchasePresentation,
        emit: (MobilePurchasePresentation) -> Unit,
    ): MobilePurchasePresentation {
        ensureActive()
        if (!current.isRetryable) return current
        val pendingAttempt = current.attempt ?: return current
        val orderId = pendingAttempt.orderId ?: return current
        val started = current.copy(phase = ProviderStatus.CONFIRMING, message = null)
        publish(started, emit)
        try {
            val result = paymentConfirmer(orderId)
            ensureActive()
            // An order still pending while a repriced quote awaits confirmation falls back to
            // current rather than started, so AWAITING_PRICE_CONFIRMATION remains and only the
            // message changes.
            return if (result == ConfirmResult.PENDING &&
                current.phase == ProviderStatus.AWAITING_PRICE_CONFIRMATION
            ) {
                current.copy(
                    message = ResourceString(R.string.user_payment_order_repriced),
                )
            } else {
                started.withResult(result, false)
            }.also { publish(it, emit) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            val code = (error as? InvalidReferralCodeException)?.code
            if (code in CommerceEvents.EVENT_NAMES) {
                val codedPublicError = current.withMessage(PaymentStateHolder.errorResourceFor(code))
                publish(codedPublicError, emit)
                return codedPublicError
            }
            // While a price confirmation is awaited, only a closed order ends that state; any
            // other error restores current with the pending message.
            val failure = if (current.phase == ProviderStatus.AWAITING_PRICE_CONFIRMATION) {
                if (code == "payment-order-closed") failureState(started, error) else current.copy(
                    message = ResourceString(R.string.user_wechat_payment_pending),
                )
            } else {
                failureState(started, error)
            }
            publish(failure, emit)
            return failure
        }
    }
}

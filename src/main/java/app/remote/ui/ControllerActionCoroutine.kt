/*
 * Runs one purchase or payment confirmation for the controller view model, tied to a ticket so
 * that only the current request may write UI state. It gets a session token, builds a payment
 * repository and checkout process, and streams progress into uiState.mobilePurchase. A finished or
 * closed result triggers refreshAll, and errors are mapped onto the launch presentation. After
 * each suspending step, isCurrentTicket is checked so that a replaced action returns without
 * touching state.
 */
package app.remote.ui

import account.ApiErrorException
import app.commerce.PaymentFlow as CheckoutProcess
import app.commerce.PurchaseAttempt
import app.commerce.MobilePurchasePresentation
import app.commerce.InvalidReferralCodeException as PaymentApiException
import app.commerce.PaymentStateHolder.withFailure
import app.commerce.PaymentRepository
import app.commerce.ProductCode
import app.commerce.ProviderStatus
import app.commerce.SESSION_FAILURE_CODES
import app.commerce.Ticket
import app.commerce.sessionFailureText
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import java.util.concurrent.CancellationException

suspend fun ControllerViewModel.runControllerAction(
    catalog: ProductCode,
    strict: Boolean,
    alipay: Boolean,
    recovery: Boolean,
    launcher: String,
    confirm: PurchaseAttempt?,
    launch: MobilePurchasePresentation,
    ticket: Ticket,
) {
    // Set once the checkout itself has been started.
    var started = false
    try {
        // If a newer action took over during the suspend call, this returns early; finally then
        // leaves connectJob alone.
        val accessToken = authenticator.getValidSession().accessToken.also {
            if (!isCurrentTicket(ticket)) return
        }
        // The block given to provider refreshes the account snapshot and auth state with its
        // argument.
        val session = provider {
                refreshAccountSnapshot(it)
                refreshAuthState(it)
            }
        // The token is captured once, so the lambda returns that same token on every call.
        val repository = PaymentRepository(catalog, { accessToken }, session, 4)
        // registerApp runs only for a plain purchase, with none of the three flags set.
        if (!strict && !alipay && !recovery) cacheWriter?.registerApp()
        if (!isCurrentTicket(ticket)) return
        if (recovery) {
            throw IllegalArgumentException("Required value was null.")
        }
        // Either process gets the ticket check so it can tell when the action is stale; a null
        // alipayPayment or cacheWriter throws here and lands in the Throwable branch.
        val process = if (alipay) {
                CheckoutProcess(repository, alipayPayment!!, { isCurrentTicket(ticket) })
            } else {
                CheckoutProcess(
                        repository,
                        repository,
                        cacheWriter!!,
                        { isCurrentTicket(ticket) },
                    )
            }
        val progress = { update: MobilePurchasePresentation ->
                if (isCurrentTicket(ticket)) {
                    uiState.value = uiState.value.copy(mobilePurchase = update)
                }
            }
        // From here on, a failure may no longer keep the AWAITING_PRICE_CONFIRMATION phase.
        started = true
        // In strict mode, only the payment is confirmed; otherwise a purchase runs, with confirm
        // passed as the prior attempt.
        val presentation = if (strict) process.confirmPayment(launch, progress) else process.purchase(launch, confirm, progress)
        if (isCurrentTicket(ticket)) {
            if (presentation.phase in setOf(ProviderStatus.COMPLETED, ProviderStatus.CLOSED)) {
                refreshAll()
            } else if (recovery && presentation.attempt == null &&
                    presentation.message == ResourceString(R.string.payment_external_finished)) {
                refreshAll()
            }
        }
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so it is never shown as a failed purchase.
        throw failure
    } catch (failure: Throwable) {
        // Codes come only from these two exception types; any other failure gives null.
        val code = (failure as? PaymentApiException)?.code ?: (failure as? ApiErrorException)?.code
        // Session-ending codes replace the message with the session text, whether or not checkout
        // started.
        if (code in SESSION_FAILURE_CODES || code == "account-session-ended") {
            if (isCurrentTicket(ticket)) {
                uiState.value = uiState.value.copy(mobilePurchase = launch.withFailure(sessionFailureText(code)))
            }
        } else if (isCurrentTicket(ticket)) {
            uiState.value = uiState.value.copy(
                    mobilePurchase = launch.let { current ->
                            val state = if (!started && current.phase == ProviderStatus.AWAITING_PRICE_CONFIRMATION) {
                                    ProviderStatus.AWAITING_PRICE_CONFIRMATION
                                } else if (current.attempt?.orderId != null) {
                                    ProviderStatus.PENDING
                                } else {
                                    ProviderStatus.FAILED
                                }
                            val text = if (current.attempt?.orderId != null) {
                                    R.string.payment_wait_manual_confirm
                                } else {
                                    R.string.payment_error
                                }
                            current.copy(phase = state, message = ResourceString(text))
                        },
                )
        }
    } finally {
        // The job is cleared only by the current action, so a newer action's job is kept.
        if (isCurrentTicket(ticket)) {
            connectJob = null
        }
    }
}

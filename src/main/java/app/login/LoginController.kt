/*
 * Drives a login-approval flow through one observable LoginState. Each request method sets an
 * interim state, stores itself in pendingAction for retry, and launches a coroutine on scope whose
 * result or failure overwrites state. Lookups and responses go through api, while code approval
 * and host binding go through session and do nothing when session is null. Failures pass through
 * onRequestFailed or onBindingFailed, which classify the error as a LoginError, call onError and
 * publish Failed. onAction checks a confirm or deny tap against the Confirming state, the running
 * job and the clock before calling submit.
 */
package app.login

import account.ApiErrorException
import app.account.HostBindingOffer
import app.account.LimitParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginController(
    private val scope: CoroutineScope,
    private val api: LoginApi,
    val session: SessionKeys?,
    private val onUnavailable: () -> Unit,
    private val onError: (Throwable) -> Unit,
    private val tracker: CheckProgramDeliveryContinuation,
) {
    /**
     * Starts as BindingWaiting(null, false) until a request method replaces it; every handler
     * writes here, and stateFlow is the read-only view of it.
     */
    val state = MutableStateFlow<LoginState>(BindingWaiting(null, false))
    /**
     * Holds the most recently launched request; onAction ignores taps while it is active.
     */
    var job: Job? = null

    // Repeats the last request; dropped once a failure is not a network error.
    var pendingAction: (() -> Unit)? = null
    private val clock: () -> Long = ClockMillis
    val stateFlow: StateFlow<LoginState> = state.asStateFlow()

    /**
     * isTv only turns UNAVAILABLE into TV_UNAVAILABLE, and this happens before the onUnavailable
     * check, so a TV caller with an unavailable error gets TV_UNAVAILABLE and onUnavailable is not
     * called. The Failed retry flag is true exactly when the kind is NETWORK, the only kind that
     * keeps pendingAction.
     */
    fun onRequestFailed(error: Throwable, isTv: Boolean) {
        var kind = LoginError.fromThrowable(error)
        if (isTv && kind == LoginError.UNAVAILABLE) {
            kind = LoginError.TV_UNAVAILABLE
        }
        if (kind != LoginError.NETWORK) {
            pendingAction = null
        }
        if (kind == LoginError.UNAVAILABLE) {
            onUnavailable()
        }
        onError(error)
        state.value = Failed(kind, kind == LoginError.NETWORK)
    }

    fun onBindingFailed(error: Throwable) {
        // The code comes from an ApiErrorException, or from an IllegalArgumentException message
        // only when that message is one of the expired-binding codes; any other error leaves code
        // null.
        val code = (error as? ApiErrorException)?.code
            ?: (error as? IllegalArgumentException)?.message?.takeIf { it in LoginError.bindingExpiredCodes }
        // The first matching branch wins, so a code that is both in bindingExpiredCodes and a
        // limit code becomes BINDING_EXPIRED. A null code falls back to classifying the throwable
        // itself.
        val kind = when {
            code == "host-binding-rejected" -> LoginError.BINDING_REJECTED
            code in LoginError.bindingExpiredCodes -> LoginError.BINDING_EXPIRED
            code != null && LimitParser.isLimitErrorCode(code) -> LoginError.HOST_LIMIT
            code == "host-binding-rate-limited" -> LoginError.RATE_LIMITED
            code == null -> LoginError.fromThrowable(error)
            else -> LoginError.fromCode(code)
        }
        if (kind != LoginError.NETWORK) {
            pendingAction = null
        }
        onError(error)
        // Only host-limit API errors carry details worth showing.
        val limitError = (error as? ApiErrorException)?.takeIf { kind == LoginError.HOST_LIMIT }
        // Retry is offered only for NETWORK errors while a pendingAction exists; bind clears it,
        // so a binding failure offers retry only if another request has set one since.
        state.value = Failed(
            kind,
            kind == LoginError.NETWORK && pendingAction != null,
            limitError?.let { LimitParser.limitErrorResponse(it.code, it.details) },
        )
    }

    fun onAction(action: LoginAction) {
        val current = state.value
        // Only a Confirming state with no action chosen yet accepts taps, so once submit records
        // an action, further taps are ignored.
        if (current !is Confirming || current.action != null) return
        if (job?.isActive == true) return
        if (action == LoginAction.CONFIRM) {
            // Confirmation stays locked until the enable time has passed.
            if (clock() < current.enabledAt) return
            // When extra confirmation is required but not yet acknowledged, CONFIRM only raises
            // the acknowledgement prompt; acknowledged must be set before a later CONFIRM submits.
            if (current.scan.desktop.extraConfirmationRequired && !current.acknowledged) {
                state.value = current.copy(showAcknowledgement = true)
                return
            }
        }
        // The action is recorded in the state before sending, which is what blocks repeat taps
        // through the check above.
        submit(current.copy(action = action, showAcknowledgement = false), action)
    }

    fun bind(offer: HostBindingOffer) {
        // Without session keys nothing happens. pendingAction is cleared so that a binding failure
        // does not rerun an earlier request.
        val keys = session ?: return
        state.value = Binding(offer, false)
        pendingAction = null
        job = scope.launch {
            try {
                keys.bindHost(offer)
                // The second Binding flag becomes true only after bindHost returns.
                state.value = Binding(offer, true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onBindingFailed(e)
            }
        }
    }

    fun submitCode(loginId: String, code: String) {
        val keys = session ?: return
        state.value = Submitting
        // The retry closure captures the same arguments, so running it repeats this exact
        // submission.
        pendingAction = { submitCode(loginId, code) }
        job = scope.launch {
            try {
                state.value = keys.approveLogin(loginId, code)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onRequestFailed(e, false)
            }
        }
    }

    fun lookUp(loginId: String, isTv: Boolean) {
        state.value = Loading
        pendingAction = { lookUp(loginId, isTv) }
        job = scope.launch {
            try {
                state.value = api.lookUp(loginId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onRequestFailed(e, isTv)
            }
        }
    }

    /**
     * Also called again through pendingAction, which resends the same Confirming value and action.
     */
    fun submit(confirming: Confirming, action: LoginAction) {
        state.value = confirming
        pendingAction = { submit(confirming, action) }
        job = scope.launch {
            try {
                state.value = api.respond(confirming.scan.loginId, action)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onRequestFailed(e, false)
            }
        }
    }

    companion object {
        /**
         * Exactly nine ASCII digits: "123456789" matches, while "12345678" and "12345678a" do not.
         */
        val loginIdPattern = Regex("^[0-9]{9}$")
    }
}

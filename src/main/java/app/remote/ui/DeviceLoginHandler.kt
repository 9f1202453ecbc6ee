/*
 * Drives a two-stage flow for removing a login device from an account. One stage is a confirm step
 * that asks the account service to remove the device; the other is a phone verification step (send
 * a code, then confirm it) used when no unexpired verification window exists. All state lives
 * outside the handler: it is read through stateProvider and written back whole through
 * stateUpdater, so each step re-reads the latest state before copying it. handleDeviceEvent picks
 * the opening stage, submitPhoneNumber and submitVerificationCode lead from verification to
 * confirm, and verifyDevice performs the removal.
 */
package app.remote.ui

import account.AccountDeviceRemovalNotice
import account.AccountServiceClient
import account.ApiErrorException
import account.DeviceListState
import account.LoginDeviceRemoveResult
import account.LoginDeviceVerificationSent
import account.LoginDevicesResponse
import account.PhoneLoginErrors
import com.obdavan.remote.controller.ControllerViewModel
import java.time.Instant
import java.util.regex.Pattern
import kotlinx.coroutines.CancellationException

/**
 * Callbacks let the owner keep the state and react to outcomes; deviceToken supplies the phone
 * hint used when phone entry is enabled.
 */
internal class DeviceLoginHandler(
    private val viewModel: ControllerViewModel,
    private val stateProvider: () -> LoginDevicesUiState,
    private val stateUpdater: (LoginDevicesUiState) -> Unit,
    private val onAccountRemoved: suspend (AccountDeviceRemovalNotice?) -> Unit,
    private val onLoginSuccess: suspend (LoginDeviceRemoveResult?, LoginDeviceTarget) -> Unit,
    private val skipVerification: (LoginDeviceTarget) -> Boolean,
    private val onDeleteAccount: suspend () -> Unit,
    private val isDeviceRemovable: () -> Boolean,
    private val deviceToken: () -> String?
) {
    /**
     * Wall-clock milliseconds, compared against the parsed verifiedUntil and against
     * resendAtMillis.
     */
    private val clock: () -> Long = { System.currentTimeMillis() }

    /**
     * Removes the confirmed target device. Does nothing without an open confirm stage or while it
     * is busy, so repeated taps start at most one request.
     */
    suspend fun verifyDevice() {
        val state = stateProvider.invoke()
        val confirm = state.confirm ?: return
        if (confirm.busy) return
        val t = confirm.target
        // A target that came from the device page is refused with an error label, and no request
        // is made, unless skipVerification allows it.
        if (t.fromDevicePage && !skipVerification(t)) {
            stateUpdater(stateProvider.invoke().copy(confirm = confirm.copy(busy = false, error = ResourceIds.resourceThirtyOne, retry = false)))
            return
        }
        stateUpdater(stateProvider.invoke().copy(confirm = confirm.copy(busy = true, error = null)))
        try {
            val result = remoteClient().removeLoginDevice(t.deviceId)
            val response: LoginDevicesResponse = result.loginDevices
            val verifiedUntil = response.verifiedUntil
            val displayName = t.displayName
            val current = stateProvider.invoke()
            // On success the returned list replaces the old one, the confirm stage closes and a
            // toast naming the device is shown; toastRevision is incremented, e.g. 4 becomes 5, so
            // each toast gets a new revision.
            stateUpdater(current.copy(list = response, listFailed = false, verifiedUntil = verifiedUntil, confirm = null, toast = ResourceString(2131690276, listOf(displayName)), toastRevision = current.toastRevision + 1))
            onLoginSuccess(result, t)
        } catch (e: CancellationException) {
            val current = stateProvider.invoke()
            // Cancellation only clears busy and is rethrown so the coroutine still ends as
            // cancelled.
            stateUpdater(current.copy(confirm = current.confirm?.copy(busy = false)))
            throw e
        } catch (e: Throwable) {
            if (isAccountDeviceRemoved(e)) return
            // Verification-required clears verifiedUntil and swaps confirm for a verification
            // prompt. Device-unavailable closes confirm, shows a toast, reloads the list and then
            // reports success with a null result. Other errors keep confirm open with a mapped
            // error label.
            when ((e as? ApiErrorException)?.code) {
                "login-device-verification-required" -> stateUpdater(stateProvider.invoke().copy(verifiedUntil = null, verification = withVerificationPrompt(t, ResourceIds.resourceTwentyFour), confirm = null))
                "login-device-unavailable" -> {
                    val current = stateProvider.invoke()
                    stateUpdater(current.copy(confirm = null, toast = ResourceIds.resourceTwentyNine, toastRevision = current.toastRevision + 1))
                    requestDeviceLogin()
                    onLoginSuccess(null, t)
                }
                else -> updateState { state2 -> state2.copy(confirm = state2.confirm?.copy(busy = false, error = toLoginError(e))) }
            }
        }
    }

    /**
     * Returns true only for an ApiErrorException with code account-device-removed, after awaiting
     * onAccountRemoved with the removal notice (null when the error carries no failure). Callers
     * then skip their own error handling.
     */
    suspend fun isAccountDeviceRemoved(e: Throwable): Boolean {
        if (e !is ApiErrorException || e.code != "account-device-removed") return false
        onAccountRemoved((e as? DeviceListState)?.failure?.removal)
        return true
    }

    /**
     * Reloads the device list, setting loading around the call; verifiedUntil is taken from the
     * fetched list.
     */
    suspend fun requestDeviceLogin() {
        val state = stateProvider.invoke()
        stateUpdater(state.copy(loading = true))
        try {
            val list = remoteClient().fetchLoginDevices()
            stateUpdater(stateProvider.invoke().copy(loading = false, list = list, listFailed = false, verifiedUntil = list.verifiedUntil))
        } catch (e: CancellationException) {
            stateUpdater(stateProvider.invoke().copy(loading = false))
            throw e
        } catch (e: Throwable) {
            // A failed load marks listFailed but keeps the previous list.
            if (!isAccountDeviceRemoved(e)) stateUpdater(stateProvider.invoke().copy(loading = false, listFailed = true))
        }
    }

    /**
     * Applies update to the state read at call time, so a change made after a suspension is based
     * on current state rather than an earlier snapshot.
     */
    fun updateState(update: (LoginDevicesUiState) -> LoginDevicesUiState) {
        stateUpdater(update(stateProvider.invoke()))
    }

    /**
     * Opens a stage for the tapped device. Ignored while either stage is busy, or when the target
     * is the current device.
     */
    fun handleDeviceEvent(target: LoginDeviceTarget) {
        val state = stateProvider.invoke()
        if (state.confirm?.busy == true) return
        if (state.verification?.busy == true) return
        if (target.deviceId == state.list?.currentDeviceId) return
        val verifiedUntil = stateProvider.invoke().verifiedUntil
        // verifiedUntil is parsed as an ISO-8601 instant, and an absent or unparsable value counts
        // as expired. Example: a value two minutes ahead of clock() opens confirm directly;
        // otherwise verification opens and confirm closes.
        val expiresAt = verifiedUntil?.let { runCatching { Instant.parse(it) }.getOrNull() }
        if (expiresAt != null && expiresAt.toEpochMilli() > clock()) {
            stateUpdater(state.copy(verification = null, confirm = LoginDeviceConfirmUiState(target, false, null, false)))
        } else {
            stateUpdater(state.copy(verification = withDeviceRemovable(LoginDeviceVerificationUiState(target)), confirm = null))
        }
    }

    /**
     * Requests a verification code. Ignored while busy, or before resendAtMillis has passed.
     */
    suspend fun submitPhoneNumber(phone: String?) {
        val state = stateProvider.invoke()
        val verification = state.verification ?: return
        if (verification.busy || verification.resendAtMillis > clock()) return
        // With phoneEntry on, the input is normalized and given a fixed prefix; if the normalizer
        // throws, the result is null, the invalid-phone error is shown and nothing is sent. With
        // phoneEntry off, no number is sent.
        val normalizedPhone = if (verification.phoneEntry) runCatching { "+86" + PhoneLoginErrors.normalizePhoneNumber(phone ?: "") }.getOrNull() else null
        if (normalizedPhone == null && verification.phoneEntry) {
            stateUpdater(stateProvider.invoke().copy(verification = verification.copy(error = null, phoneError = invalidPhoneError)))
        } else {
            stateUpdater(stateProvider.invoke().copy(verification = verification.copy(busy = true, error = null, phoneError = null)))
            try {
                val sent: LoginDeviceVerificationSent = if (normalizedPhone != null) remoteClient().sendLoginDeviceVerification(normalizedPhone) else remoteClient().sendLoginDeviceVerification(null)
                // Moves to the CODE step. resendAtMillis becomes now plus resendAfterSeconds in
                // milliseconds, e.g. 60 s at clock 1,000,000 gives 1,060,000.
                updateState { current -> current.copy(verification = current.verification?.copy(busy = false, step = VerificationStep.CODE, maskedPhone = sent.maskedPhone, resendAtMillis = clock() + sent.resendAfterSeconds * 1000L)) }
            } catch (e: CancellationException) {
                val current = stateProvider.invoke()
                stateUpdater(current.copy(verification = current.verification?.copy(busy = false)))
                throw e
            } catch (e: Throwable) {
                if (isAccountDeviceRemoved(e)) return
                // Phone-mismatch sets phoneError. Phone-required turns phoneEntry on, so the next
                // submission includes a number. Other errors set a label and, when the failure
                // gives retryAfterSeconds, move resendAtMillis forward by that amount.
                when ((e as? ApiErrorException)?.code) {
                    "login-device-phone-mismatch" -> {
                        val current = stateProvider.invoke()
                        stateUpdater(current.copy(verification = current.verification?.copy(busy = false, error = null, phoneError = phoneMismatchError)))
                    }
                    "login-device-phone-required" -> updateState { current -> current.copy(verification = current.verification?.copy(busy = false, phoneEntry = true)) }
                    else -> {
                        val retryAfter = (e as? DeviceListState)?.failure?.retryAfterSeconds
                        updateState { current ->
                            current.copy(verification = current.verification?.let { v ->
                                v.copy(busy = false, error = toLoginError(e), resendAtMillis = if (retryAfter != null) clock() + retryAfter * 1000L else v.resendAtMillis)
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * Confirms a code; ignored unless at the CODE step, not busy and not locked.
     */
    suspend fun submitVerificationCode(code: String) {
        val state = stateProvider.invoke()
        val verification = state.verification ?: return
        if (verification.busy || verification.codeLocked || verification.step != VerificationStep.CODE) return
        // Only exactly six ASCII digits pass; any other input shows a format error without a
        // request.
        if (!Pattern.compile("^[0-9]{6}$").matcher(code).matches()) {
            stateUpdater(stateProvider.invoke().copy(verification = verification.copy(error = ResourceString(2131690240))))
        } else {
            stateUpdater(stateProvider.invoke().copy(verification = verification.copy(busy = true, error = null)))
            try {
                val verifiedUntil = remoteClient().confirmLoginDeviceCode(code)
                // The verification captured before the call decides purpose and target, so state
                // changes during the call do not alter them. Account deletion closes verification
                // and awaits onDeleteAccount; otherwise confirm opens for the same target.
                if (verification.purpose == VerificationPurpose.DELETE_ACCOUNT) {
                    stateUpdater(stateProvider.invoke().copy(verifiedUntil = verifiedUntil, verification = null))
                    onDeleteAccount()
                } else {
                    stateUpdater(stateProvider.invoke().copy(verifiedUntil = verifiedUntil, verification = null, confirm = LoginDeviceConfirmUiState(verification.target, false, null, false)))
                }
            } catch (e: CancellationException) {
                val current = stateProvider.invoke()
                stateUpdater(current.copy(verification = current.verification?.copy(busy = false)))
                throw e
            } catch (e: Throwable) {
                if (isAccountDeviceRemoved(e)) return
                // Without a failure payload codeLocked is false; a rejection whose attemptsLeft is
                // missing counts as zero and locks.
                val failure = (e as? DeviceListState)?.failure
                // The code can no longer be retried once it expired or no attempts are left.
                val codeLocked = failure?.code == "login-device-verification-expired" ||
                    (failure?.code == "login-device-verification-rejected" && (failure?.attemptsLeft ?: 0) <= 0)
                val current = stateProvider.invoke()
                stateUpdater(current.copy(verification = current.verification?.copy(busy = false, error = toLoginError(e), codeLocked = codeLocked)))
            }
        }
    }

    /**
     * phoneEntry follows isDeviceRemovable(), and phoneHint is set from deviceToken() only when it
     * is true; otherwise the hint is null.
     */
    fun withDeviceRemovable(state: LoginDeviceVerificationUiState): LoginDeviceVerificationUiState {
        val removable = isDeviceRemovable()
        return state.copy(phoneEntry = removable, phoneHint = if (removable) deviceToken() else null)
    }

    /**
     * requireNotNull throws IllegalArgumentException when no service is set. Inside the try blocks
     * this is not an ApiErrorException, so it reaches the generic branch and maps to the
     * network-failed label.
     */
    private fun remoteClient(): AccountServiceClient = requireNotNull(viewModel.accountService)

    /**
     * Builds fresh verification state, so earlier step, phone and lock fields are dropped; purpose
     * defaults to REMOVE_DEVICE.
     */
    private fun withVerificationPrompt(target: LoginDeviceTarget, prompt: LabelProvider? = null, purpose: VerificationPurpose = VerificationPurpose.REMOVE_DEVICE): LoginDeviceVerificationUiState =
        withDeviceRemovable(LoginDeviceVerificationUiState(target = target, error = prompt, purpose = purpose))

    companion object {
        // Maps an error to a label. Errors without an API code are treated as
        // login-device-network-failed, which shares one label with service-unavailable and
        // timeout; unknown codes get a fallback. Rejected shows a plural count while attempts
        // remain (attemptsLeft 2 gives plural text with 2), and rate-limited uses
        // retryAfterSeconds the same way.
        fun toLoginError(e: Throwable): LabelProvider {
            val failure = (e as? DeviceListState)?.failure
            val code = (e as? ApiErrorException)?.code ?: "login-device-network-failed"
            val remaining = failure?.attemptsLeft
            val retryAfter = failure?.retryAfterSeconds
            return when (code) {
                "login-device-phone-required" -> ResourceString(2131690260)
                "login-device-self-removal" -> ResourceIds.resourceThirty
                "login-device-verification-required" -> ResourceIds.resourceTwentyFour
                "account-phone-unavailable" -> ResourceIds.resourceTwentySeven
                "login-device-phone-mismatch" -> ResourceString(2131690259)
                "login-device-verification-expired" -> ResourceIds.resourceTwentySix
                "login-device-verification-rejected" -> if (remaining != null && remaining > 0) PluralText(listOf(remaining), 2131558406, remaining) else ResourceIds.resourceTwentyFive
                "login-device-verification-unavailable" -> ResourceIds.resourceTwentyEight
                "login-device-unavailable" -> ResourceIds.resourceTwentyNine
                "login-device-verification-rate-limited" -> if (retryAfter != null) PluralText(listOf(retryAfter), 2131558410, retryAfter) else ResourceString(2131690263)
                "account-host-now-online" -> ResourceIds.resourceThirtyOne
                "account-service-unavailable", "login-device-network-failed", "login-device-timeout" -> ResourceIds.resourceTwentyThree
                else -> ResourceIds.resourceThirtyTwo
            }
        }

        // Labels shared between the phone-mismatch branch and the invalid-number check.
        val phoneMismatchError = ResourceString(2131690259)
        val invalidPhoneError = ResourceString(2131689578)
    }
}

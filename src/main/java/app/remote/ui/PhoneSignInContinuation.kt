package app.remote.ui

import account.ApiErrorException
import account.Codow
import account.PhoneLoginErrors
import account.PhoneLoginService
import account.PhoneMasker
import app.account.AccountErrorCodes
import app.account.CryptoCodec
import com.obdavan.remote.controller.ControllerViewModel
import java.time.Instant

/**
 * Completes a phone-number sign-in.
 * Submits the verification code to the phone login service, resolves the
 * account snapshot, persists the session envelope and masked phone metadata,
 * and applies the post-sign-in UI state. The in-progress flag in the UI state
 * is cleared on every exit path.
 */
internal class PhoneSignInContinuation(
    private val viewModel: ControllerViewModel,
    private val phoneLoginService: PhoneLoginService,
) {
    /**
     * attemptId is the generation captured when this attempt began. Once
     * viewModel.phonePairAttemptId moves on, this run stops without applying the sign-in or
     * reporting errors.
     */
    suspend fun run(
        loginRequest: Codow,
        phoneNumber: String,
        verificationCode: String,
        attemptId: Long,
    ) {
        // Becomes true just before the UI resets. After that point the outer catch leaves the
        // capture handle in place.
        var signInApplied = false
        try {
            try {
                // An expired window throws here before any network call, and the outer catch
                // reports it as a phone login error.
                if (System.currentTimeMillis() >= viewModel.phoneLoginDeadlineMillis) {
                    throw IllegalArgumentException("phone-login-expired")
                }
                val signedIn = phoneLoginService.submitVerificationCode(loginRequest, phoneNumber, verificationCode)
                val tokens = signedIn.tokens
                // Discard the result without persisting if the attempt generation
                // changed while the verification request was in flight.
                if (attemptId != viewModel.phonePairAttemptId) return
                // The capture handle is set before fetchSnapshot. It is cleared again if the
                // attempt goes stale or fails before the sign-in is applied.
                viewModel.setCaptureHandle(tokens)
                val snapshot = requireNotNull(viewModel.accountService).fetchSnapshot()
                if (attemptId != viewModel.phonePairAttemptId) {
                    viewModel.setCaptureHandle(null)
                    return
                }
                // A snapshot without an account id aborts the sign-in, and the outer catch clears
                // the capture handle.
                val oidcSubject = snapshot.account?.accountId
                    ?: throw IllegalArgumentException("account-oidc-subject-missing")
                viewModel.authRepository.saveSession(
                    viewModel.buildCapabilityLabels(tokens, oidcSubject, signedIn.source),
                    CryptoCodec.formatInstant(Instant.now()),
                )
                viewModel.authenticator.setCredential(signedIn.source)
                viewModel.loginLocalStore.saveMaskedPhone(oidcSubject, PhoneMasker.maskPhone(phoneNumber))
                // The credential is already persisted above. If the attempt
                // generation changed in the meantime, undo the credential and
                // clear the stored session instead of applying the snapshot.
                if (attemptId != viewModel.phonePairAttemptId) {
                    viewModel.authenticator.logOut()
                    viewModel.setCaptureHandle(null)
                    viewModel.authRepository.markLoggedOut(CryptoCodec.formatInstant(Instant.now()))
                    return
                }
                // Set before the resets so that a failure from here on cannot clear the handle of
                // an applied sign-in.
                signInApplied = true
                viewModel.resetPhoneLoginState()
                viewModel.resetPhonePairState()
                viewModel.loginThrottle.reset()
                viewModel.uiState.value = viewModel.uiState.value.copy(
                    accountProvider = snapshot,
                    accountError = null,
                    accountMode = "signed-in",
                    accountMessage = UiText(2131689539),
                    phoneVerificationCode = "",
                    phoneCodeSentAtMillis = 0L,
                    phoneLoginError = null,
                )
                viewModel.sessionObserver?.onSignedIn()
                // Failures after the account is applied are reported without
                // undoing the sign-in.
                try {
                    viewModel.deviceRegistration.refresh()
                    viewModel.applySignedInAccount(snapshot)
                } catch (e: Exception) {
                    val errorText = AccountErrorText.forSetupFailure(
                        e,
                        viewModel.backendName,
                        viewModel.isCustomBackend,
                    )
                    if (errorText != null) {
                        viewModel.presentError(errorText)
                    } else {
                        viewModel.uiState.value = viewModel.uiState.value.copy(
                            accountError = null,
                            accountMessage = AccountErrorText.describe(e),
                        )
                    }
                }
            } catch (e: Exception) {
                if (!signInApplied) {
                    viewModel.setCaptureHandle(null)
                }
                // A stale attempt shows no error, so an older run cannot overwrite the state of a
                // newer attempt.
                if (attemptId == viewModel.phonePairAttemptId) {
                    val backendName = viewModel.backendName
                    val customBackend = viewModel.isCustomBackend
                    // Only codes known to AccountErrorCodes get server-specific text. Any other
                    // exception falls back to PhoneLoginErrors.from.
                    val apiError = (e as? ApiErrorException)?.takeIf { AccountErrorCodes.isKnown(it.code) }
                    val errorText = apiError?.let {
                        AccountErrorText.forServerError(it.code, it.details, backendName, customBackend)
                    }
                    viewModel.uiState.value = viewModel.uiState.value.copy(
                        phoneLoginError = errorText?.asError() ?: PhoneLoginErrors.toErrorMessage(e),
                    )
                }
            }
        } finally {
            viewModel.uiState.value = viewModel.uiState.value.copy(
                accountBusy = false,
            )
        }
    }
}

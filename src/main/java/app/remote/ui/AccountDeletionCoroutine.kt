/*
 * Runs an account deletion request as a suspend lambda over a coroutine scope and writes its
 * progress and outcome into the view model's UI state. It first marks deletion busy with a notice.
 * It then fetches the data rights and, if deletion is supported, requests deletion. Without
 * allowReauth, that request is retried once with reauthentication when the server demands it.
 * Outcomes are applied only while the view model's active target still equals targetId. A
 * reauthentication-required failure without allowReauth opens the deletion verification overlay
 * instead of showing a plain error.
 */
package app.remote.ui

import account.ApiErrorException
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

class AccountDeletionCoroutine(
    private val viewModel: ControllerViewModel,
    private val allowReauth: Boolean,
    private val accountId: String,
    private val targetId: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val uiState = viewModel.uiState
        uiState.value = uiState.value.copy(
            accountDeletionBusy = true,
            accountDeletionNotice = UiMessage.fromResource(2131689511),
        )
        // Every step runs inside runCatching, so any failure, including cancellation, lands in
        // result. Unsupported deletion yields a pair whose status is null.
        val result = runCatching {
            // A missing account service throws here and is reported through the generic error
            // branch below.
            val accountService = requireNotNull(viewModel.accountService)
            val rights = accountService.fetchDataRights()
            if (!rights.deletionSupported) {
                return@runCatching Pair(rights, null)
            }
            val status = if (allowReauth) {
                accountService.requestAccountDeletion(accountId, true)
            } else {
                // Retry with reauthentication only when the server asks for it.
                try {
                    accountService.requestAccountDeletion(accountId, false)
                } catch (error: ApiErrorException) {
                    // Any other API error propagates unchanged to the error handling after
                    // runCatching.
                    if (error.code != "account-deletion-reauthentication-required") {
                        throw error
                    }
                    accountService.requestAccountDeletion(accountId, true)
                }
            }
            Pair(rights, status)
        }
        if (result.isSuccess) {
            val (rights, status) = result.getOrThrow()
            // If the user switched to another target while the request ran, the outcome is dropped
            // rather than shown against the wrong target.
            if (viewModel.activeTargetId() == targetId) {
                // Unsupported deletion takes priority over any status. A state other than
                // cancelled or completed picks between two notices by the scheduled flag.
                val notice = if (!rights.deletionSupported) {
                    UiMessage.fromResource(2131689518)
                } else if (status == null) {
                    UiMessage.fromResource(2131689512)
                } else {
                    when (status.state) {
                        "cancelled" -> UiMessage.fromResource(2131689514)
                        "completed" -> UiMessage.fromResource(2131689509)
                        else -> if (status.scheduled) {
                            UiMessage.fromResource(2131689517)
                        } else {
                            UiMessage.fromResource(2131689515)
                        }
                    }
                }
                uiState.value = uiState.value.copy(
                    accountDeletionBusy = false,
                    accountDeletionNotice = notice,
                    accountDataRights = rights,
                    accountDeletionStatus = status,
                )
            }
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of being
            // reported as an account error.
            if (error is CancellationException) {
                throw error
            }
            if (viewModel.activeTargetId() == targetId) {
                val apiError = error as? ApiErrorException
                // Without allowReauth this is reached only when the retried request with
                // reauthentication fails again with the same code. With allowReauth, that code
                // falls to the generic branch.
                if (apiError?.code == "account-deletion-reauthentication-required" && !allowReauth) {
                    uiState.value = uiState.value.copy(
                        accountDeletionBusy = false,
                        accountDeletionNotice = AccountErrorText.forServerError(
                            "account-deletion-reauthentication-required",
                            null,
                            viewModel.backendName,
                            viewModel.isCustomBackend,
                        )?.asError(),
                    )
                    // Open the remove-device dialog (the login-device verification, for the deletion)
                    // unless a sheet or dialog is already showing.
                    val overlays = viewModel.deviceLoginHandler
                    overlays.updateState { overlayState ->
                        if (overlayState.verification != null || overlayState.confirm != null) overlayState
                        else overlayState.copy(
                            verification = overlays.withDeviceRemovable(
                                LoginDeviceVerificationUiState(LoginDeviceTarget(targetId, "", null, false), purpose = VerificationPurpose.DELETE_ACCOUNT),
                            ),
                            confirm = null,
                        )
                    }
                } else {
                    // Every other failure clears busy and sets accountError, leaving the notice
                    // set at the start in place.
                    uiState.value = uiState.value.copy(accountDeletionBusy = false, accountError = AccountErrorText.describe(error))
                }
            }
        }
    }
}

/*
 * Clears the controller's session and signs out, keeping unfinished purchase work for the same
 * account where possible. It first settles which host state to keep. It then stops pairing, jobs
 * and transfers, bumps generation and clears state. Next it disables reminder pushes and marks the
 * login logged out. Finally it signs out with a notice chosen from the reason and the purchase
 * state.
 */
package app.remote.ui

import android.app.Application
import app.remote.controller.SavedHostState
import app.account.CryptoCodec
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.reminder.ReminderPushRuntime
import java.time.Instant
import java.util.concurrent.CancellationException

internal suspend fun ControllerViewModel.clearSessionOnViewModelScope(reason: String) {
    // Returns with nothing changed when the remote power phase is "device-removed".
    if (uiState.value.remotePower.phase == "device-removed") {
        return
    }
    val accountRemoved = reason == "account-deleted"
    val purchaseSnapshot = uiState.value.mobilePurchase
    val purchaseWasBlocking = purchaseSnapshot.hasBlockingWork() || purchaseSnapshot.attempt != null
    // Nothing is kept when no one is signed in or the account was deleted. Otherwise a snapshot
    // with an attempt or parked attempts is saved with its message cleared. Failing that, the
    // existing hostState is kept if it matches the account.
    val savedHostState = uiState.value.accountProvider.account
        ?.accountId
        ?.takeIf { !accountRemoved }
        ?.let { accountId ->
            purchaseSnapshot
                .takeIf { it.attempt != null || it.parkedAttempts.isNotEmpty() }
                ?.withMessage(null)
                ?.let { snapshot ->
                    if (snapshot.message == TextRes(2131689609)) {
                        snapshot.copy(
                            message = snapshot.attempt?.quotedPrice?.let {
                                TextRes(2131689647)
                            },
                        )
                    } else {
                        snapshot
                    }
                }
                ?.let { SavedHostState(accountId, it, null) }
                ?: hostState?.takeIf { it.accountId == accountId }
        }
    hostState = savedHostState
    closePairing(true)
    sessionJob?.cancel()
    sessionJob = null
    cancelTransfer()
    watchJob?.cancel()
    watchJob = null
    generation += 1
    clearSessionState()
    // Failures are ignored here; only cancellation is propagated.
    runCatching {
        ReminderPushRuntime.disable(getApplication<Application>())
    }.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    runCatching {
        authRepository.markLoggedOut(CryptoCodec.formatInstant(Instant.now()))
        loginLocalStore.clearMaskedPhone()
    }.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    // String resource ids of the notice shown after signing out.
    val notice = when {
        // Account deletion takes precedence. Otherwise the notice depends on whether purchase work
        // was blocking before the reset.
        accountRemoved -> 2131689509
        !purchaseWasBlocking -> 2131689552
        else -> 2131689609
    }
    signOut(AccountNotice.of(notice, null))
}

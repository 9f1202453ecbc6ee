package app.remote.ui

import account.AccountDeviceRemovalNotice
import androidx.lifecycle.viewModelScope
import app.account.PublicSignalEnvelope
import app.commerce.CommercePhase
import app.evlabex.Negotiation
import app.privacy.PrivacyAcknowledgementStore
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import app.account.AccountPublicSummary
import kotlinx.coroutines.launch

// Suspend lambdas over the view model, in source form (their Java compiler output is
// ViewModelCoroutine, ViewModelKeyCoroutine, ViewModelSuspendLambda, SessionValidityCheck,
// SetupSuspendLambda and ResetInputCoroutine mode 0). None of them suspends.

/** ViewModelCoroutine mode 0: the combination's code and modifiers are passed on unchanged. */
internal fun sendCombinationEffect(model: ControllerViewModel, combination: Combination): suspend () -> Unit =
    { model.requestShortcutCombination(combination) }

/** ViewModelCoroutine mode 1. */
internal fun sendActionEffect(model: ControllerViewModel, action: String): suspend () -> Unit =
    { model.sendActionIfAllowed(action) }

/** ViewModelCoroutine mode 2: answers the view model's match result for the host. */
internal fun matchesHostCheck(model: ControllerViewModel, host: ActiveHost): suspend () -> Boolean =
    { model.matchesKey(host) }

// ViewModelCoroutine mode 3 was Animatable.snapTo's body (reset, clamp, set value and target);
// callers use the library's snapTo.

/** ViewModelCoroutine other modes: answers whatever the peer's handler returns. */
internal fun handleSignalEffect(negotiation: Negotiation, envelope: PublicSignalEnvelope): suspend () -> Any? =
    { negotiation.peer.acceptKeyExchange(envelope) }

/**
 * ViewModelKeyCoroutine modes 0 and 1: go through sendActionIfAllowed, so the view model decides
 * whether the key is sent.
 */
internal fun backspaceKeyEffect(viewModel: ControllerViewModel): suspend () -> Unit =
    { viewModel.sendActionIfAllowed("backspace") }

internal fun enterKeyEffect(viewModel: ControllerViewModel): suspend () -> Unit =
    { viewModel.sendActionIfAllowed("enter") }

/** ViewModelKeyCoroutine mode 2: the fixed pair DELETE and true; any return value is dropped. */
internal fun deleteSessionEffect(viewModel: ControllerViewModel): suspend () -> Unit = {
    viewModel.activeTargetId()?.let { target ->
        coroutineScope { AccountDeletionCoroutine(viewModel, true, "DELETE", target).invoke(this) }
    }
}

/** ViewModelKeyCoroutine other modes: answers the current reminder preferences. */
internal fun reminderPreferencesQuery(viewModel: ControllerViewModel): suspend () -> Any? =
    { viewModel.uiState.value.reminderPreferences }

/**
 * ViewModelSuspendLambda variant 0: a new discovery job starts only when none exists or the last
 * one is no longer active. Otherwise the label is dropped.
 */
internal fun startDiscoveryEffect(viewModel: ControllerViewModel): suspend (String) -> Unit = { label ->
    val job = viewModel.discoveryJob
    if (job == null || !job.isActive) {
        viewModel.discoveryJob = viewModel.viewModelScope.launch { viewModel.clearSessionOnViewModelScope(label) }
    }
}

/**
 * ViewModelSuspendLambda variant 1: clearAll runs under viewModel.lock. Any Throwable is caught
 * instead of leaving this block.
 */
internal fun clearDevicesEffect(viewModel: ControllerViewModel): suspend CoroutineScope.() -> Unit = {
    synchronized(viewModel.lock) {
        runCatching { viewModel.deviceRegistry.value.clearAll() }
    }
}

/**
 * ViewModelSuspendLambda variants 2 and 3 (they behave identically); its devices.DeviceRemovalNotice
 * is the account's AccountDeviceRemovalNotice.
 */
internal fun deviceRemovedEffect(viewModel: ControllerViewModel): suspend (AccountDeviceRemovalNotice?) -> Unit =
    { notice -> viewModel.onDeviceRemoved(notice) }

/**
 * SessionValidityCheck: every condition must hold. A lastXTime different from sessionId makes a
 * stale check return false. Evaluation stops at the first false, so the receipt store is only
 * created when the earlier checks pass.
 */
internal fun sessionValidityCheck(
    controller: ControllerViewModel,
    snapshot: ActiveHost,
    sessionId: Long,
): suspend () -> Boolean = {
    controller.captureActive &&
        controller.matchesKey(snapshot) &&
        controller.lastXTime == sessionId &&
        !controller.uiState.value.accountBusy &&
        controller.uiState.value.reminderPreferences.receiveReminders &&
        PrivacyAcknowledgementStore(controller.appContext()).hasValidReceipt() &&
        controller.notifier.authorizationAvailable()
}

/** SetupSuspendLambda: verifies the pending request for this operation. */
internal fun verifyPendingEffect(
    model: ControllerViewModel,
    token: ConnectionOperationToken,
    text: String,
): suspend () -> Unit = { model.verifyPendingRequest(token, text) }

/**
 * ResetInputCoroutine mode 0: refresh runs only when [clear] is true, commerce is configured and
 * its phase is IDLE. A commerce flow in any other phase is left alone.
 */
internal fun refreshWhenIdleEffect(
    state: ControllerUiState,
    viewModel: ControllerViewModel,
    clear: Boolean,
): suspend CoroutineScope.() -> Unit = {
    if (clear) {
        val commerce = state.commerce
        if (commerce.configured && commerce.phase == CommercePhase.IDLE) {
            viewModel.refreshAll()
        }
    }
}

/** The account session a reminder check was made for (ViewModelCoroutine mode 2, SessionValidityCheck). */
typealias ActiveHost = AccountPublicSummary

/** Whether [host] is still the signed-in account, so a check made for it still applies. */
internal fun ControllerViewModel.matchesKey(host: ActiveHost): Boolean =
    uiState.value.accountProvider.account?.accountId == host.accountId

/** Whether the IME still composes in [value] (Java can't read TextFieldValue.composition: an inline class). */
internal fun isComposing(value: androidx.compose.ui.text.input.TextFieldValue): Boolean = value.composition != null

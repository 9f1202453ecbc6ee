/*
 * Reacts to the current page and the signed-in state by correcting navigation and starting
 * view-model work. Kind 0 handles the MEMBERSHIP page. Any other kind first sends signed-out users
 * away from account-only pages to ROOT, then refreshes the subscription and starts background jobs
 * on CONNECTION_RECORDS or ACCOUNT. Those jobs are stored back on the view model and its token
 * store, so later runs check them before launching again.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import app.remote.state.SubscriptionState
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.launch

class MembershipWatcher(
    private val kind: Int,
    private val uiState: ControllerUiState,
    private val viewModel: ControllerViewModel,
    private val stateFlow: MutableState<ControllerMode>
) {
    suspend fun run() {
        val page = stateFlow
        val phaseState = viewModel
        when (kind) {
            0 -> {
                // When subscriptions are still IDLE, onSignedIn runs before the refresh and
                // polling below, all in the same pass.
                if (uiState.accountMode == "signed-in") {
                    if ((page.value === ControllerMode.MEMBERSHIP && uiState.subscriptions.state == SubscriptionState.IDLE)) {
                        phaseState.onSignedIn()
                    }
                }
                if (uiState.accountMode == "signed-in") {
                    if ((page.value === ControllerMode.MEMBERSHIP)) {
                        // The refresh is not a background one, and polling starts on every pass
                        // that finds a signed-in user on MEMBERSHIP.
                        phaseState.requestRefresh(background = false)
                        phaseState.startPolling()
                    }
                }
            }

            else -> {
                // Resetting page.value here is seen by every check below in the same pass.
                if (page.value === ControllerMode.MEMBERSHIP && uiState.accountMode != "signed-in") {
                    page.value = ControllerMode.ROOT
                }
                if ((page.value === ControllerMode.LOGIN_DEVICES || page.value === ControllerMode.REFERRAL || page.value === ControllerMode.CONNECTION_RECORDS)
                    && uiState.accountMode != "signed-in"
                ) {
                    page.value = ControllerMode.ROOT
                }
                if (page.value === ControllerMode.CONNECTION_RECORDS && uiState.accountMode == "signed-in") {
                    phaseState.launchAction(ControllerAction3(phaseState, null, 8))
                    phaseState.refreshSubscription()
                }
                if ((page.value === ControllerMode.ACCOUNT && uiState.accountMode == "signed-in")) {
                    phaseState.refreshSubscription()
                    // A watcher is launched only when overlayState agrees with uiState that the
                    // account is signed in, no live job exists, and a current session id is
                    // present.
                    if (phaseState.overlayState.value.accountMode == "signed-in") {
                        val watchJob = phaseState.accountWatchJob
                        if (watchJob == null || !watchJob.isActive) {
                            val currentSessionId = phaseState.currentSessionId()
                            if (currentSessionId != null) {
                                phaseState.accountWatchJob = phaseState.viewModelScope
                                    .launch(
                                        block = AccountWatchCoroutine(
                                            phaseState,
                                            currentSessionId,
                                            null,
                                            1
                                        )
                                    )
                            }
                        }
                    }
                    val tokenStore = phaseState.tokenStore
                    val phase = tokenStore.phase
                    val trimmed = tokenStore.resolveLabel()
                    if ((trimmed != null)) {
                        val labelJob = tokenStore.labelJob
                        // Start a new resolve unless one for the same label and generation is still running.
                        if (labelJob == null || !labelJob.isActive || tokenStore.activeGeneration != tokenStore.labelGeneration
                            || phase.value.token != trimmed
                        ) {
                            // The previous resolve is cancelled before a new one starts, so an
                            // older label does not keep running alongside it.
                            tokenStore.resolveJob?.cancel()
                            val label = trimmed
                            val labelGeneration = tokenStore.labelGeneration
                            // The pre-increment gives each request a fresh number: a value of 4
                            // becomes 5, and the request carries 5.
                            val requestSeq = ++tokenStore.requestSeq
                            val request = LabelResolveRequest(tokenStore, label, labelGeneration, requestSeq)
                            val api = tokenStore.apiProvider(request)
                            // Without an API, the phase is set straight to the label and no job
                            // starts. With one, the job is kept in resolveJob so the next pass can
                            // cancel it.
                            if (api == null) {
                                phase.value = LabelResolvePhase(label)
                            } else {
                                tokenStore.resolveJob = tokenStore.scope.launch(
                                    block = LabelResolveJob(
                                        api,
                                        request,
                                        tokenStore,
                                        label,
                                        null
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

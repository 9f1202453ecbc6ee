/*
 * Runs one UI action against a ControllerViewModel, chosen by the mode fixed at construction, and
 * reads or rewrites the shared actionState that the UI observes. Most modes read an
 * InteractionSignal or a string from actionState, dispatch to view-model calls by the signal's
 * kind or status ordinal, and then clear the state to null. Other modes write a new value into it,
 * such as a LoginController, false or LoginStep.REFERRAL. Because it is a () -> Unit, an instance
 * can be passed wherever a no-argument callback is expected.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import app.draft.DraftText
import app.login.LoginController
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.launch

class ControllerActionRunner(
    private val viewModel: ControllerViewModel,
    private val actionState: MutableState<Any?>,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        val viewModel = viewModel
        val actionState = actionState
        // Modes 0 through 8 each have a branch, and any other value falls to the final branch.
        when (mode) {
            // Undoes whatever the pending signal started, depending on its kind: it resets the
            // session, stops the play reconnect or cancels displayFlow. The state is cleared even
            // when no signal was pending.
            0 -> {
                val action = (actionState.value as InteractionSignal?)?.kind
                when (action?.ordinal) {
                    0, 1, 5, 6, 8 -> viewModel.resetSession()
                    7 -> viewModel.cancelPlayReconnect()
                    9 -> viewModel.displayFlow?.cancel(null)
                    else -> Unit
                }
                actionState.value = null
            }
            1 -> {
                val signal = actionState.value as InteractionSignal?
                if (signal != null) {
                    val id = signal.targetId
                    // The signal is cleared before dispatch, so it is consumed once even if a
                    // later call throws.
                    actionState.value = null
                    when (signal.kind.ordinal) {
                        // Kinds that need a target id are skipped when targetId is null.
                        0, 1 -> if (id != null) viewModel.switchDevice(id)
                        2 -> if (id != null) viewModel.startCaptureById(id)
                        // Kinds 3 and 4 are consumed without any view-model call.
                        3, 4 -> Unit
                        5 -> if (id != null) viewModel.startCaptureById(id)
                        6 -> viewModel.resolveRecovery()
                        7 -> {
                            viewModel.prepareReconnect()
                            viewModel.startPlayReconnect()
                        }
                        8 -> viewModel.resetSession()
                        9 -> viewModel.openDirectCodeRegister(true)
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
            }
            2 -> {
                (actionState.value as InteractionSignal?)?.let { signal ->
                    val actionKind = signal.kind
                    // Status ordinal 0 undoes the action as mode 0 does, except that kind 8 is
                    // left alone. Ordinals 1 to 3 reset the session only for the four listed
                    // kinds. Any other ordinal throws NoWhenBranchMatchedException before the
                    // state is cleared.
                    when (signal.status.ordinal) {
                        0 -> {
                            when (actionKind.ordinal) {
                                0, 1, 5, 6 -> viewModel.resetSession()
                                7 -> {
                                    viewModel.cancelPlayReconnect()
                                }
                                9 -> viewModel.displayFlow?.cancel(null)
                                else -> Unit
                            }
                        }
                        1, 2, 3 -> {
                            if (actionKind in setOf(InteractionKind.SWITCH_DEVICE, InteractionKind.LOAD_REMOTE, InteractionKind.RECONNECT, InteractionKind.DISCONNECT)) {
                                viewModel.resetSession()
                            }
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                    actionState.value = null
                }
            }
            // Dismisses a pending takeover offer by clearing it from uiState and then resetting
            // the session. When no offer is present, only actionState is cleared.
            3 -> {
                actionState.value = null
                val currentState = viewModel.uiState.value
                if (currentState.remoteTakeoverOffer != null) {
                    viewModel.uiState.value = currentState.copy(
                        remoteTakeoverOffer = null,
                    )
                    viewModel.resetSession()
                }
            }
            // Clears the taken-over notice without resetting the session, unlike mode 3.
            4 -> {
                actionState.value = null
                val currentState = viewModel.uiState.value
                if (currentState.remoteTakenOver != null) {
                    viewModel.uiState.value = currentState.copy(
                        remoteTakenOver = null,
                    )
                }
            }
            // Starts remote control for the room id held in actionState. A null value does
            // nothing, and this mode leaves the state as it is.
            5 -> {
                (actionState.value as String?)?.let { remoteRoomId ->
                    val connectionProfile = ConnectionStep.REMOTE
                    viewModel.startRemoteControl(
                        roomId = remoteRoomId,
                    )
                }
            }
            6 -> {
                val gateway = viewModel.accountGateway
                // A controller is built only when an account gateway exists and the current
                // uiState is ready to connect; otherwise actionState keeps its previous value.
                val loginController = if (gateway != null && viewModel.isReadyToConnect(viewModel.uiState.value)) {
                    LoginController(
                        scope = viewModel.viewModelScope,
                        gateway = gateway,
                        preferences = { viewModel.syncAccount(gateway, false) },
                        onSignedIn = { viewModel.refreshAccount() },
                        onSignedOut = { viewModel.resetSession() },
                        accountSource = gateway,
                    )
                } else {
                    null
                }
                if (loginController != null) {
                    actionState.value = loginController
                }
            }
            7 -> {
                // actionState becomes false before refreshAccount is called.
                actionState.value = false
                viewModel.refreshAccount()
            }
            8 -> {
                val overlay = viewModel.overlayState
                // actionState must hold a String here, or the non-null cast throws.
                val draft = actionState.value as String
                val draftState = overlay.draftState
                val targetId = overlay.currentTargetId()
                // Without a current target, nothing is saved.
                if (targetId != null) {
                    val current = draftState.value
                    val normalizedDraft = DraftText.normalize(draft)
                    val saveJob = overlay.saveJob
                    // Only submit when no save for the current revision is running and the draft differs
                    if ((saveJob == null || !saveJob.isActive || overlay.savedRevision != overlay.revision) &&
                        current.targetId == targetId &&
                        hasPendingDraft(normalizedDraft, current)
                    ) {
                        // Any pending debounced save is cancelled, since this submission takes its
                        // place.
                        overlay.debounceJob?.cancel(null)
                        val revision = overlay.revision
                        // The counter is bumped before the submission is built, so each submission
                        // carries a new generation even when requestFactory returns null.
                        val generation = ++overlay.requestCounter
                        val submission = DraftSubmission(overlay, targetId, revision, generation)
                        val request = overlay.requestFactory(submission)
                        // When requestFactory returns null, the draft state and savedRevision stay
                        // unchanged.
                        if (request != null) {
                            draftState.value = current.copy(isSaving = true, error = null)
                            // Recording the revision before the launch makes a second invoke for
                            // the same revision skip while this job is active.
                            overlay.savedRevision = overlay.revision
                            overlay.saveJob = overlay.scope.launch {
                                overlay.submitDraft(request, normalizedDraft, submission)
                            }
                        }
                    }
                }
            }
            else -> {
                // Clears the overlay error and moves the login flow to the referral step by
                // writing it into actionState.
                viewModel.overlayState.clearError()
                actionState.value = LoginStep.REFERRAL
            }
        }
        Unit
    }
}

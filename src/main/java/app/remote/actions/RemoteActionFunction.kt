/*
 * Runs a fixed set of zero-argument actions against a bound receiver, chosen by an integer kind,
 * through one function-reference class. The receiver is usually a ControllerViewModel, but some
 * kinds expect a PreparePowerController, SpanRecorder, NetworkMonitor or a client/request pair,
 * and invoke casts it to match. Most kinds read the current uiState or state flow, check the phase
 * and replace it with a copied state before starting coroutine work, so each branch depends on
 * that phase being current. The remote power kinds move a stored pending request through phases
 * such as "unknown", "status-authorize", "authorize", "confirm" and "sending". The companion
 * derives the reference name and signature from kind for the shorter constructors.
 */
package app.remote.actions

import androidx.lifecycle.viewModelScope
import app.power.PreparePowerController
import app.power.PreparePowerPhase
import app.power.PreparePowerUiState
import app.account.AccountProviderSnapshot
import app.evlabex.SpanRecorder
import app.evlabex.ThrottledSpanRunner
import app.remote.ui.RemotePowerActions
import app.remote.ui.AccountNotice
import app.remote.ui.ConnectionView
import app.remote.ui.LiteralText
import app.remote.ui.RemotePowerUiState
import app.remote.ui.ResourceString
import app.session.KernelChannel
import app.session.NetworkMonitor
import com.obdavan.remote.controller.ControllerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

// Bound member references sharing one class; kind selects the referenced member.
class RemoteActionFunction : FunctionReferenceImpl, () -> Any? {
    /**
     * Selects the branch in invoke; set once by whichever constructor runs and never changed.
     */
    val kind: Int

    /**
     * Takes every piece of reference metadata explicitly, so the caller must keep name and
     * signature consistent with kind.
     */
    constructor(arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String, flags: Int, kind: Int) :
        super(arity, receiver, owner, name, signature, flags) {
        this.kind = kind
    }

    /**
     * Zero-arity reference owned by ControllerViewModel whose name and signature come from the
     * pointer/status table; kinds 5 and 6 map to the same member, and any kind not listed resolves
     * to queryRemotePowerStatus.
     */
    constructor(kind: Int, receiver: Any?) :
        super(0, receiver, ControllerViewModel::class.java, pointerReferenceName(kind), pointerReferenceSignature(kind), 0) {
        this.kind = kind
    }

    /**
     * Same as the previous constructor but uses the power table; the parameter order (model first)
     * is what tells the two apart, and unlisted kinds resolve to cancelRemotePower.
     */
    constructor(model: ControllerViewModel, kind: Int) :
        super(0, model, ControllerViewModel::class.java, powerReferenceName(kind), powerReferenceSignature(kind), 0) {
        this.kind = kind
    }

    /**
     * Returns Unit unless a branch returns early (kinds 12, 13, 15, 16, 17); a receiver of the
     * wrong type for the kind fails its cast.
     */
    override fun invoke(): Any? {
        when (kind) {
            2 -> {
                val h = receiver as ControllerViewModel
                val state = h.uiState
                val info = h.pendingPowerRequest
                if (info != null) {
                    val (target, action, operationId) = info
                    val selected = h.currentPowerTarget()
                    // Acts only when the phase is still "unknown" and the selected target has the
                    // same hostId and binding as the stored one; a target switched in the meantime
                    // leaves everything unchanged.
                    if (selected != null && state.value.remotePower.phase == "unknown" && selected.hostId == target.hostId && selected.binding == target.binding) {
                        val authorized = state.value.authorizedPowerActions
                        // Without a stored authorization for this action, the UI is moved to
                        // "status-authorize" and nothing is sent; kind 8 continues from that
                        // phase.
                        if (!authorized.contains(RemotePowerActions.authorizationKey(action))) {
                            state.value = state.value.copy(
                                remotePower = state.value.remotePower.copy(phase = "status-authorize", hostName = selected.name)
                            )
                        } else {
                            // Rewrites the stored request with the selected target and drops any
                            // pending prepare token before asking for the status.
                            h.pendingPowerRequest = Triple(selected, action, operationId)
                            h.pendingPowerOutcome = null
                            h.viewModelScope.launch { h.requestRemoteAuthorization(selected, action, operationId) }
                        }
                    }
                }
            }
            3 -> {
                // Only flags the active hold as ended; unlike kind 4 it calls no cancel method.
                val activeHold = (receiver as ControllerViewModel).pointerController().activeHold
                if (activeHold != null) {
                    activeHold.ended = true
                }
            }
            4 -> (receiver as ControllerViewModel).cancelRemotePointerHold()
            5, 6 -> (receiver as ControllerViewModel).retryRemoteConnectionRecovery()
            7 -> (receiver as ControllerViewModel).queryRemotePowerStatus()
            8 -> {
                val h = receiver as ControllerViewModel
                val state = h.uiState
                val info = h.pendingPowerRequest
                if (info != null) {
                    val (target, action, operationId) = info
                    val power = state.value.remotePower
                    val phase = power.phase
                    // Coming from "status-authorize", the authorization is recorded for the host
                    // and a reconnect is started, with the phase returned to "unknown" so kind 2
                    // can run the status check again.
                    if (phase == "status-authorize") {
                        val selected = h.currentPowerTarget()
                        if (selected != null && selected.hostId == target.hostId && selected.binding == target.binding) {
                            h.activeSourceSelection = selected.hostId to RemotePowerActions.authorizationKey(action)
                            state.value = state.value.copy(
                                remotePower = power.copy(phase = "unknown", notice = ResourceString(2131690085))
                            )
                            h.remoteNotifier = selected.hostId to ConnectionView.REMOTE
                            h.connectToHost(selected.hostId, true)
                        }
                    } else if (target != h.currentPowerTarget()) {
                        h.queryRemotePowerStatus()
                    } else if (phase == "authorize") {
                        // The "authorize" path clears the pending request and resets remotePower
                        // to defaults before reconnecting, so the request is not resumed
                        // afterwards.
                        h.activeSourceSelection = target.hostId to RemotePowerActions.authorizationKey(action)
                        h.pendingPowerRequest = null
                        state.value = state.value.copy(remotePower = RemotePowerUiState())
                        h.remoteNotifier = target.hostId to ConnectionView.REMOTE
                        h.connectToHost(target.hostId, true)
                    } else if (phase == "confirm") {
                        val tempId = h.pendingPowerOutcome
                        if (tempId != null) {
                            // idleSince works as a deadline: once the current time reaches it, the
                            // prepare token is treated as expired and the status is re-queried
                            // instead of confirming.
                            if (h.idleSince <= System.currentTimeMillis()) {
                                h.queryRemotePowerStatus()
                            } else {
                                // The token is cleared and the phase set to "sending" before the
                                // coroutine starts, so a second confirm finds no token and does
                                // nothing.
                                h.pendingPowerOutcome = null
                                state.value = state.value.copy(remotePower = power.copy(phase = "sending"))
                                h.viewModelScope.launch { h.confirmPower(target, action, operationId, power, tempId) }
                            }
                        }
                    }
                }
            }
            9 -> {
                val h = receiver as ControllerViewModel
                h.viewModelScope.launch { h.sendKeyboardHeartbeat() }
            }
            10 -> {
                val h = receiver as ControllerViewModel
                h.viewModelScope.launch { h.sendKeyRelease() }
            }
            11 -> throw NullPointerException()
            12 -> {
                val value = (receiver as ControllerViewModel).uiState.value
                // Returns the account id only in "signed-in" mode; any other mode, or a missing
                // account, yields null.
                return if (value.accountMode == "signed-in") value.accountProvider.account?.accountId else null
            }
            13 -> {
                // Bound to the broker's client and request: the channel opens on each call.
                val (client, request) = receiver as Pair<*, *>
                return KernelChannel(client as OkHttpClient, request as Request)
            }
            14 -> (receiver as NetworkMonitor).shutdown()
            15 -> {
                val t = receiver as SpanRecorder
                var next: ThrottledSpanRunner? = null
                // The check and increment share one lock, so two callers cannot both take the last
                // slot.
                synchronized(t) {
                    if (!t.disabled) {
                        try {
                            if (t.listener != null) {
                                val count = t.spanCount
                                // Caps runners at 32: with spanCount 31 the counter becomes 32 and
                                // the runner gets 32; the next call sees 32 and returns null.
                                if (count < 32) {
                                    t.spanCount = count + 1
                                    next = ThrottledSpanRunner(t, count + 1)
                                }
                            }
                        } catch (e: Throwable) {
                            // Any failure disables the recorder for good, so every later call
                            // returns null.
                            t.disabled = true
                        }
                    }
                }
                return next
            }
            16 -> {
                val state = (receiver as ControllerViewModel).uiState.value
                // Null when no device directory is cached or when no device matches the local id.
                val cachedDirectory = state.accountDeviceDirectory ?: return null
                val devId = state.localAccountDeviceId
                return cachedDirectory.devices.find { it.deviceId == devId }?.displayName
            }
            17 -> return (receiver as ControllerViewModel).launchTask()
            18 -> {
                val state = (receiver as ControllerViewModel).uiState
                // Only the "device-removed" mode is reset to signed-out with a notice and a
                // signed-out provider snapshot; other modes are left as they are.
                if (state.value.accountMode == "device-removed") {
                    state.value = state.value.copy(
                        accountMode = "signed-out",
                        accountMessage = AccountNotice.of(2131689544, null).getText(),
                        accountProvider = AccountProviderSnapshot.signedOutSnapshot()
                    )
                }
            }
            19 -> {
                (receiver as ControllerViewModel).dismissLoginDeviceVerification()
            }
            20 -> {
                (receiver as ControllerViewModel).dismissLoginDeviceRemoval()
            }
            21 -> {
                val m = receiver as ControllerViewModel
                // A refresh starts only while signed in; otherwise the call does nothing.
                if (m.uiState.value.accountMode == "signed-in") {
                    m.viewModelScope.launch { m.runRefresh() }
                }
            }
            22 -> (receiver as ControllerViewModel).launchTask2()
            23 -> (receiver as PreparePowerController).cancelIfActive()
            24 -> {
                val ctrl = receiver as PreparePowerController
                val stateFlow = ctrl.state
                val s = stateFlow.value
                val action = s.action
                // Sends only from CONFIRM with an action that is still offered and no active
                // request, which keeps repeated taps from starting a second send.
                if (s.phase == PreparePowerPhase.CONFIRM && action != null && s.actions.contains(action) && ctrl.activeRequest == null) {
                    // The delay policy is read before the phase changes to CONNECTING, and the job
                    // is kept in pendingJob so it can be cancelled.
                    val policy = ctrl.delayPolicy()
                    stateFlow.value = s.copy(phase = PreparePowerPhase.CONNECTING, message = null)
                    ctrl.pendingJob = ctrl.scope.launch { ctrl.sendAndAwait(action, policy) }
                }
            }
            25 -> (receiver as PreparePowerController).resetOrCancel()
            26 -> {
                val ctrl = receiver as PreparePowerController
                val stateFlow = ctrl.state
                val request = ctrl.activeRequest
                if (request != null) {
                    val (target, command) = request
                    // The query starts only from UNKNOWN, moving to QUERYING with the stored
                    // command as the action; any other phase ignores the call.
                    if (stateFlow.value.phase == PreparePowerPhase.UNKNOWN) {
                        stateFlow.value = stateFlow.value.copy(phase = PreparePowerPhase.QUERYING, action = command)
                        ctrl.pendingJob = ctrl.scope.launch { ctrl.handleResponse(command, target) }
                    }
                }
            }
            27 -> {
                val state = (receiver as PreparePowerController).state
                val current = state.value
                val actions = current.actions
                // Rolls back in-flight phases: CONNECTING or QUERYING returns to AVAILABLE with
                // the same actions, or to the default state when none are listed; UNAVAILABLE
                // resets and other phases stay.
                when (current.phase) {
                    PreparePowerPhase.UNAVAILABLE -> state.value = PreparePowerUiState()
                    PreparePowerPhase.CONNECTING, PreparePowerPhase.QUERYING ->
                        state.value = if (actions.isEmpty()) PreparePowerUiState() else PreparePowerUiState(PreparePowerPhase.AVAILABLE, actions)
                    else -> {}
                }
            }
            28 -> {
                val m = receiver as ControllerViewModel
                val state = m.uiState
                val current = state.value
                val queued = current.pendingDeviceSwitchId
                if (queued != null) {
                    // While a remote input is busy the queued id is kept and only an error is
                    // shown, so a later call can still perform the switch.
                    if (current.remoteMessageBusy) {
                        state.value = current.copy(settingsSaveError = LiteralText("\u5f53\u524d\u8f93\u5165\u64cd\u4f5c\u5b8c\u6210\u540e\u518d\u5207\u6362\u8bbe\u5907"))
                    } else {
                        // The queue is cleared before selectTargetDevice runs, so the same switch
                        // cannot be handled twice.
                        state.value = current.copy(pendingDeviceSwitchId = null)
                        m.selectTargetDevice(queued)
                    }
                }
            }
            else -> {
                // Any kind without its own branch drops a queued device switch, and makes no state
                // change when none is queued.
                val state = (receiver as ControllerViewModel).uiState
                if (state.value.pendingDeviceSwitchId != null) {
                    state.value = state.value.copy(pendingDeviceSwitchId = null)
                }
            }
        }
        return Unit
    }

    companion object {
        /**
         * Maps kind to a member name for the second constructor; 5 and 6 share one name, and 7 or
         * any other kind falls to the default.
         */
        private fun pointerReferenceName(kind: Int): String = when (kind) {
            3 -> "endRemotePointerHold"
            4 -> "cancelRemotePointerHold"
            5 -> "retryRemoteConnectionRecovery"
            6 -> "retryRemoteConnectionRecovery"
            else -> "queryRemotePowerStatus"
        }

        private fun pointerReferenceSignature(kind: Int): String = when (kind) {
            3 -> "endRemotePointerHold()V"
            4 -> "cancelRemotePointerHold()V"
            5 -> "retryRemoteConnectionRecovery()V"
            6 -> "retryRemoteConnectionRecovery()V"
            else -> "queryRemotePowerStatus\$app_cnRelease()V"
        }

        /**
         * Maps kind to a member name for the third constructor; 8, 9 and 10 have their own names,
         * and every other kind, including 2, gets the default.
         */
        private fun powerReferenceName(kind: Int): String = when (kind) {
            8 -> "confirmRemotePower"
            9 -> "remotePcKeyboardHeartbeat"
            10 -> "releaseRemotePcKeys"
            else -> "cancelRemotePower"
        }

        private fun powerReferenceSignature(kind: Int): String = when (kind) {
            8 -> "confirmRemotePower\$app_cnRelease()V"
            9 -> "remotePcKeyboardHeartbeat()V"
            10 -> "releaseRemotePcKeys()V"
            else -> "cancelRemotePower\$app_cnRelease()V"
        }
    }
}

package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.QuickReplyPreset
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

suspend fun QuickReplyRunner(
    model: ControllerViewModel,
    preset: QuickReplyPreset,
    session: ControllerState2,
    enabled: Boolean,
    timeout: Long,
    remoteInput: RemoteInputTarget,
    stage: MutableState<Boolean>,
    viewModel: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        val ready = isConnectionReady(session, enabled, timeout, remoteInput, model, stage, viewModel)
        if (!ready) {
            failed.value = true
            return
        }
        // [pending] clears only when the send succeeds; otherwise [failed] is set instead.
        if (model.sendQuickReply(preset.id)) {
            pending.value = false
        } else {
            failed.value = true
        }
    } finally {
        // Reset in finally so [busy] clears on every path, including the early return.
        busy.value = false
    }
}

/** Launches [QuickReplyRunner] in [scope]; the form that Java callers use. */
fun launchQuickReplyRunner(
    scope: CoroutineScope,
    model: ControllerViewModel,
    preset: QuickReplyPreset,
    session: ControllerState2,
    enabled: Boolean,
    timeout: Long,
    remoteInput: RemoteInputTarget,
    stage: MutableState<Boolean>,
    viewModel: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
): Job = scope.launch {
    QuickReplyRunner(model, preset, session, enabled, timeout, remoteInput, stage, viewModel, pending, failed, busy)
}

/**
 * The checks that launchPanelEffect makes before its action (the same argument order; StreamStartCoroutine uses it
 * too): the text typed so far is sent first through [ime] (when [active]), then the action may run only while the
 * editor [generation] is still [activeGeneration] and [target] still matches the controller's current one;
 * [pendingAction] is cleared as it does. The callers' names for these values differ (timeout, stage …).
 */
internal suspend fun isConnectionReady(
    ime: SyncEngine?,
    active: Boolean,
    generation: Long,
    target: RemoteInputTarget?,
    viewModel: ControllerViewModel,
    pendingAction: MutableState<*>,
    activeGeneration: State<*>,
): Boolean {
    if (active && ime != null && !ime.drain(true, false)) return false
    if (activeGeneration.value != generation) return false
    if (target != null && !target.matches(viewModel.connectionSettings)) return false
    @Suppress("UNCHECKED_CAST")
    (pendingAction as MutableState<Any?>).value = null
    return true
}

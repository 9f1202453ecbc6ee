package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.QuickReplyPreset
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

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
 * Whether the quick reply may go out: [remoteInput] is still the controller's current target and, when [drainIme]
 * is set, the text typed so far has reached the host first (SyncEngine.drain, composing text included) within
 * [timeoutMillis]. [stage] and [status] are the panel's text and status flags, which the runner leaves as they are.
 * The drain and the timeout's unit are a guess from the caller's values (ResetStatesAction's flag and long).
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun isConnectionReady(
    ime: ControllerState2,
    drainIme: Boolean,
    timeoutMillis: Long,
    remoteInput: RemoteInputTarget,
    model: ControllerViewModel,
    stage: MutableState<Boolean>,
    status: MutableState<Boolean>,
): Boolean {
    if (!remoteInput.matches(model.connectionSettings)) return false
    if (drainIme && withTimeoutOrNull(timeoutMillis) { ime.drain(true, false) } != true) return false
    return remoteInput.matches(model.connectionSettings)
}

package app.remote.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.commerce.Bound
import app.commerce.CanBind
import app.haptics.ActionHaptics
import app.terminal.SessionStatus
import app.terminal.TerminalUiState
import kotlinx.coroutines.CoroutineScope

// Bodies of the screens' LaunchedEffect blocks, written as the suspend lambdas that the effects
// run (their Java compiler output is StateUpdateCoroutine, TransitionCoroutine,
// ResetInputCoroutine; StatusUpdater's is in RawKeysOnFrameEffect.kt). None of them suspends.

/**
 * StateUpdateCoroutine kind 0: the live flag is set false when there is no live session host or
 * the active view is not REMOTE. Otherwise it is left unchanged; this never sets it true.
 */
internal fun liveFlagEffect(
    uiState: State<ControllerUiState>,
    liveFlag: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    if (uiState.value.liveSessionHostId == null || uiState.value.activeView != ConnectionStep.REMOTE) {
        liveFlag.value = false
    }
}

/**
 * StateUpdateCoroutine kind 1: on the REFERRAL step, a status that is neither CanBind nor Bound
 * sends the flow back to ACCOUNT. Every other step is left unchanged.
 */
internal fun referralStepEffect(
    step: MutableState<LoginStep>,
    referral: State<ReferralUiState>,
): suspend CoroutineScope.() -> Unit = {
    if (step.value == LoginStep.REFERRAL &&
        referral.value.status !is CanBind &&
        referral.value.status !is Bound
    ) {
        step.value = LoginStep.ACCOUNT
    }
}

/**
 * StateUpdateCoroutine kinds 2 (MEMBERSHIP) and 3 (LOGIN_DEVICES): leaving [keptOn] clears
 * [value] to null. While on that step the value is kept.
 */
internal fun clearOffStepEffect(
    step: State<LoginStep>,
    value: MutableState<*>,
    keptOn: LoginStep,
): suspend CoroutineScope.() -> Unit = {
    if (step.value != keptOn) {
        @Suppress("UNCHECKED_CAST")
        (value as MutableState<Any?>).value = null
    }
}

/** StateUpdateCoroutine kind 4: inUse mirrors the phase: true for IN_USE and false otherwise. */
internal fun terminalInUseEffect(
    uiState: State<TerminalUiState>,
    inUse: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    inUse.value = uiState.value.phase == SessionStatus.IN_USE
}

/** StateUpdateCoroutine kind 5: the stored callback is invoked only when the phase is CLOSED. */
internal fun terminalClosedEffect(
    uiState: State<TerminalUiState>,
    onClosed: State<() -> Unit>,
): suspend CoroutineScope.() -> Unit = {
    if (uiState.value.phase == SessionStatus.CLOSED) {
        onClosed.value()
    }
}

/**
 * TransitionCoroutine: mode 0 applies FIRST_FRAME and mode 2 POP_FINISHED, each only when
 * [retry] is true; mode 1 always applies an event: FAILURE when retry is true, RETRY when false.
 */
internal fun firstFrameEffect(
    retry: Boolean,
    transition: ActionHaptics,
    state: MutableState<Any?>,
): suspend CoroutineScope.() -> Unit = {
    if (retry) applyConnectionTransition(transition, state, TransitionEvent.FIRST_FRAME)
}

internal fun failureEffect(
    retry: Boolean,
    transition: ActionHaptics,
    state: MutableState<Any?>,
): suspend CoroutineScope.() -> Unit = {
    applyConnectionTransition(
        transition,
        state,
        if (retry) TransitionEvent.FAILURE else TransitionEvent.RETRY,
    )
}

internal fun popFinishedEffect(
    retry: Boolean,
    transition: ActionHaptics,
    state: MutableState<Any?>,
): suspend CoroutineScope.() -> Unit = {
    if (retry) applyConnectionTransition(transition, state, TransitionEvent.POP_FINISHED)
}

/** ResetInputCoroutine mode 1: clears the text, and the second text too when [clear] is set. */
internal fun clearTextEffect(
    text: MutableState<String>,
    secondText: MutableState<String>,
    clear: Boolean,
): suspend CoroutineScope.() -> Unit = {
    text.value = ""
    if (clear) secondText.value = ""
}

/**
 * MultiActionLambda kind 0: the frame-size callback of a FrameRenderView. Posting puts the
 * callback on the view's message queue, so it runs after this call returns rather than inside it.
 */
internal fun frameSizeCallback(
    view: FrameRenderView,
    callback: (Int, Int) -> Unit,
    firstState: MutableIntState,
    secondState: MutableIntState,
): (Int, Int) -> Unit = { width, height ->
    view.post(DualStateRunnable(width, height, callback, firstState, secondState))
}

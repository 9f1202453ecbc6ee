/*
 * Runs the controller screen's callbacks as one function object whose integer kind picks the
 * branch, so each caller must pass the argument type that branch casts to, or the cast throws.
 * Kind 0, kind 8 and any unlisted kind act as disposable-effect bodies that return a
 * ControllerEffectDisposer. Kinds 1, 3 and 6 rewrite part of the view model's uiState by copy,
 * kinds 4 and 5 only read it to answer a query, and kind 7 reports errors. Kind 2 binds the peer
 * session, and kind 9 handles hardware key events.
 */
package app.remote.ui

import android.view.KeyEvent
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.viewModelScope
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.launch
import session.PeerSessionBinding
import stream.StreamUrlTuner

/** Callbacks of the controller screen; [kind] selects which one this instance runs. */
class ControllerLambda(val viewModel: ControllerViewModel, val kind: Int) : Function1<Any?, Any?> {
    /**
     * The result is a disposer, Unit, a Boolean, a Pair, a binding or null depending on kind, and
     * callers cast the Any? back to what their kind yields.
     */
    override fun invoke(p0: Any?): Any? {
        return when (kind) {
            0 -> {
                p0 as DisposableEffectScope
                ControllerEffectDisposer(viewModel, 0)
            }
            1 -> {
                val value = p0 as LayoutPreference
                val uiState = viewModel.uiState
                // Writing the whole copied state back changes only layoutPreference and keeps
                // every other field.
                uiState.value = uiState.value.copy(layoutPreference = value)
                Unit
            }
            2 -> {
                val current = p0 as () -> Any?
                val session = viewModel.peerSession
                // With no peer session the result is null, so callers must handle a missing
                // binding.
                if (session != null) {
                    PeerSessionBinding(
                        session,
                        PeerSessionAction(viewModel, null, 6),
                        PeerSessionAction(viewModel, null, 7),
                        viewModel.resolveTarget(current)
                    )
                } else null
            }
            3 -> {
                val value = p0 as ViewPreference
                val uiState = viewModel.uiState
                uiState.value = uiState.value.copy(viewPreference = value)
                Unit
            }
            4 -> {
                val target = p0 as LoginDeviceTarget
                val state = viewModel.uiState.value
                // True only if some listed device has the same deviceId and is actionable; an
                // empty device list gives false.
                state.devices.any { device ->
                    device.deviceId == target.deviceId && device.isActionable()
                }
            }
            5 -> {
                val hostId = p0 as String
                val state = viewModel.uiState.value
                // The base URL comes from the host and server address, and a profile, when
                // present, rewrites it; only the first element of the tuner's pair is kept.
                var url = StreamEndpoints.forHost(hostId, state.serverAddress)
                val profile = state.streamProfile()
                if (profile != null) {
                    url = StreamUrlTuner.applyProfile(url, 15, profile).first
                }
                // An enabled override for this host wins over the preferred quality capped by the profile.
                val activeOverride = state.qualityOverride?.takeIf { it.enabled && state.overrideHostId == hostId }
                // Example: with no active override, a preferred quality of 80 and a profile
                // maximum of 60 give 60, while with no profile 80 is used unchanged. An enabled
                // override saved for another host is ignored.
                val quality = activeOverride?.quality ?: run {
                    val preferred = state.preferredQuality()
                    val cap = state.streamProfile()
                    if (cap != null) minOf(preferred, cap.maxQuality) else preferred
                }
                Pair(url, quality)
            }
            6 -> {
                val error = p0 as Throwable
                val uiState = viewModel.uiState
                // The fixed diagnostic text and a failure report tagged pointer-hold are set in
                // one copy, so they appear together.
                uiState.value = uiState.value.copy(
                    diagnostic = "\u9f20\u6807\u64cd\u4f5c\u5931\u8d25",
                    lastFailure = FailureReport.of("pointer-hold", error)
                )
                Unit
            }
            7 -> {
                val error = p0 as Throwable
                // Errors the view model does not treat as reportable are dropped; the result is
                // Unit either way.
                if (ControllerViewModel.isReportableError(error)) {
                    viewModel.showError(ControllerViewModel.errorMessageFor(error))
                }
                Unit
            }
            8 -> {
                p0 as DisposableEffectScope
                if (viewModel.uiState.value.accountMode == "signed-in") {
                    // Cancelling the previous job first means that entering this effect again
                    // restarts the sync instead of leaving a second job running. Nothing is
                    // launched unless accountMode is exactly "signed-in".
                    viewModel.signedInJob?.cancel()
                    viewModel.signedInJob = viewModel.viewModelScope.launch(block = SignedInSyncTask(viewModel, null, 6))
                }
                ControllerEffectDisposer(viewModel, 1)
            }
            9 -> {
                val event = p0 as KeyEvent
                // Any action other than down or up returns false and leaves the event unhandled.
                if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) {
                    false
                } else if (event.keyCode == KeyEvent.KEYCODE_ESCAPE && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    // Escape releases the captured hardware keyboard back to this device.
                    val uiState = viewModel.uiState
                    // While input is blocked, Escape changes nothing, yet the branch still returns
                    // true, so the press is consumed either way.
                    if (!uiState.value.keyboardInputBlocked) {
                        val wasCaptured = uiState.value.remotePhysicalKeyboardCaptured
                        viewModel.keyboardReleaseJob?.cancel()
                        viewModel.keyboardReleaseJob = null
                        // The diagnostic is replaced only if the keyboard was captured; otherwise
                        // only the capture flag is cleared.
                        uiState.value = uiState.value.copy(
                            diagnostic = if (wasCaptured) "\u5b9e\u4f53\u952e\u76d8\u5df2\u5f52\u8fd8\u672c\u673a" else uiState.value.diagnostic,
                            remotePhysicalKeyboardCaptured = false
                        )
                        if (wasCaptured) {
                            viewModel.viewModelScope.launch(block = KeyboardReleaseTask(viewModel, null, 12))
                        }
                    }
                    true
                } else {
                    // An Escape release or repeat also lands here and maps to "Escape". The ranges
                    // rely on consecutive key codes: KEYCODE_C gives 'A' + 2, so "KeyC";
                    // KEYCODE_F5 gives 4 + 1, so "F5"; KEYCODE_NUMPAD_7 gives "Numpad7".
                    val mapped = when (event.keyCode) {
                        KeyEvent.KEYCODE_ESCAPE -> "Escape"
                        KeyEvent.KEYCODE_TAB -> "Tab"
                        KeyEvent.KEYCODE_CAPS_LOCK -> "CapsLock"
                        KeyEvent.KEYCODE_SHIFT_LEFT -> "ShiftLeft"
                        KeyEvent.KEYCODE_SHIFT_RIGHT -> "ShiftRight"
                        KeyEvent.KEYCODE_CTRL_LEFT -> "ControlLeft"
                        KeyEvent.KEYCODE_CTRL_RIGHT -> "ControlRight"
                        KeyEvent.KEYCODE_ALT_LEFT -> "AltLeft"
                        KeyEvent.KEYCODE_ALT_RIGHT -> "AltRight"
                        KeyEvent.KEYCODE_META_LEFT -> "MetaLeft"
                        KeyEvent.KEYCODE_META_RIGHT -> "MetaRight"
                        KeyEvent.KEYCODE_SPACE -> "Space"
                        KeyEvent.KEYCODE_ENTER -> "Enter"
                        KeyEvent.KEYCODE_NUMPAD_ENTER -> "NumpadEnter"
                        KeyEvent.KEYCODE_DEL -> "Backspace"
                        KeyEvent.KEYCODE_FORWARD_DEL -> "Delete"
                        KeyEvent.KEYCODE_INSERT -> "Insert"
                        KeyEvent.KEYCODE_MOVE_HOME -> "Home"
                        KeyEvent.KEYCODE_MOVE_END -> "End"
                        KeyEvent.KEYCODE_PAGE_UP -> "PageUp"
                        KeyEvent.KEYCODE_PAGE_DOWN -> "PageDown"
                        KeyEvent.KEYCODE_DPAD_LEFT -> "ArrowLeft"
                        KeyEvent.KEYCODE_DPAD_UP -> "ArrowUp"
                        KeyEvent.KEYCODE_DPAD_RIGHT -> "ArrowRight"
                        KeyEvent.KEYCODE_DPAD_DOWN -> "ArrowDown"
                        KeyEvent.KEYCODE_GRAVE -> "Backquote"
                        KeyEvent.KEYCODE_MINUS -> "Minus"
                        KeyEvent.KEYCODE_EQUALS -> "Equal"
                        KeyEvent.KEYCODE_LEFT_BRACKET -> "BracketLeft"
                        KeyEvent.KEYCODE_RIGHT_BRACKET -> "BracketRight"
                        KeyEvent.KEYCODE_BACKSLASH -> "Backslash"
                        KeyEvent.KEYCODE_SEMICOLON -> "Semicolon"
                        KeyEvent.KEYCODE_APOSTROPHE -> "Quote"
                        KeyEvent.KEYCODE_COMMA -> "Comma"
                        KeyEvent.KEYCODE_PERIOD -> "Period"
                        KeyEvent.KEYCODE_SLASH -> "Slash"
                        KeyEvent.KEYCODE_NUMPAD_ADD -> "NumpadAdd"
                        KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> "NumpadSubtract"
                        KeyEvent.KEYCODE_NUMPAD_MULTIPLY -> "NumpadMultiply"
                        KeyEvent.KEYCODE_NUMPAD_DIVIDE -> "NumpadDivide"
                        KeyEvent.KEYCODE_NUMPAD_DOT -> "NumpadDecimal"
                        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> "Digit${event.keyCode - KeyEvent.KEYCODE_0}"
                        in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> "Key${('A' + (event.keyCode - KeyEvent.KEYCODE_A))}"
                        in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> "F${event.keyCode - KeyEvent.KEYCODE_F1 + 1}"
                        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> "Numpad${event.keyCode - KeyEvent.KEYCODE_NUMPAD_0}"
                        else -> null
                    }
                    // A mapped key returns true even when nothing is sent, so other handlers never
                    // see it; unmapped keys return false.
                    if (mapped != null) {
                        val mode = if (event.action == KeyEvent.ACTION_DOWN) "down" else "up"
                        // Only auto-repeated down events are marked as repeats; up events always
                        // carry false.
                        val repeat = event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0
                        val uiState = viewModel.uiState
                        // Keys reach the remote only while it holds the keyboard capture and input
                        // isn't blocked.
                        if (!uiState.value.keyboardInputBlocked && uiState.value.remotePhysicalKeyboardCaptured && (mode == "down" || mode == "up")) {
                            viewModel.keyEvents.tryEmit(RemoteKeyEvent(mapped, mode, repeat))
                        }
                        true
                    } else false
                }
            }
            else -> {
                // Every kind outside 0 to 9 lands here, so such a kind needs a
                // DisposableEffectScope argument.
                p0 as DisposableEffectScope
                ControllerEffectDisposer(viewModel, 2)
            }
        }
    }
}

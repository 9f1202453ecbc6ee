package app.controller.actions

import app.coroutine.CoroutineBlock
import app.dispatch.TaskRunner
import remote.session.GestureController
import app.remote.ui.AttachmentPhase
import app.remote.ui.ZERO_INDEX
import app.remote.ui.ControllerUiState
import app.remote.ui.FrameRenderView
import app.remote.ui.ImageAttachmentHolder
import app.remote.ui.MembershipIntroStore
import app.remote.ui.RemoteCoroutine
import app.remote.ui.RemoteImageAttachmentState
import app.remote.ui.RemoteTab
import app.remote.ui.RendererHolder
import app.remote.ui.ResourceString
import app.remote.ui.ScreenshotCopyListener
import app.session.MediaProfileV2
import app.session.Permit
import app.session.SessionController
import app.terminal.PasteWriter
import app.terminal.RenameAction
import app.terminal.TerminalIdValidator
import app.terminal.TerminalSession
import app.terminal.TerminalTab
import app.ui.TerminalScreen
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import com.obdavan.remote.controller.remote.QuickReplyPreset
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.PixelCopy
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max
import org.webrtc.VideoTrack
import remote.session.RemoteMediaState
import remote.session.RemoteSession

/**
 * Function0 whose [operator] selects one of several actions over up to four captured values.
 */
class ControllerAction(
    val code0: Any?,
    val code1: Any?,
    val code2: Any?,
    val code3: Any?,
    val operator: Int,
) : () -> Any? {
    /**
     * Every branch returns Unit except 9, which returns a Boolean. Any operator outside 1 to 13
     * falls to the else branch. Each branch casts the four captured values by position, so they
     * must be passed in that branch's order or the cast throws ClassCastException.
     */
    override fun invoke(): Any? = when (operator) {
        1 -> { val onDone = code0 as () -> Any?; val onCancel = code1 as () -> Any?; val viewModel = code2 as ControllerViewModel; val visible = code3 as MutableState<Boolean>
            // The dialog is hidden first, then both callbacks run in order, and the view model's
            // session is reset last.
            visible.value = false
            onDone()
            onCancel()
            viewModel.resetSession()
            Unit
        }
        2 -> { val text = code0 as String?; val state = code1 as ControllerUiState; val holder = code2 as RendererHolder; val viewModel = code3 as ControllerViewModel
            // Nothing is captured, and the callback is never invoked, unless text is non-null and
            // showLastFrameOnConnect is set.
            if (text != null && state.showLastFrameOnConnect) {
                val action = SnapshotCallback(viewModel, text, 0)
                val renderer = holder.renderer
                // The surface frame is read only when a renderer exists and its surface is still
                // valid. Otherwise rect is null, and the callback later receives null.
                val rect = renderer?.let { if (it.holder.surface.isValid) it else null }?.holder?.surfaceFrame
                // Cap the longer side at 1280 px, keeping the aspect ratio.
                val size = rect?.let { w -> val width = w.width(); val height = w.height()
                    // A zero or negative dimension yields no size, which is treated like a missing
                    // surface.
                    if (width <= 0 || height <= 0) return@let null
                    // Example: 1920x1080 has longest 1920 and scale 1280/1920 ≈ 0.667, giving
                    // 1280x720. A 1000x600 frame is kept as it is. The max(1, …) keeps a thin side
                    // from rounding to 0, so 4000x1 becomes 1280x1.
                    val longest = max(width, height); if (longest <= 1280) Pair(width, height)
                    else { val scale = 1280.0 / longest; Pair(max(1, Math.round(width * scale).toInt()), max(1, Math.round(height * scale).toInt())) }
                }
                // Each failure path hands null to the snapshot callback, so it gets an answer
                // whether or not a frame was copied.
                if (renderer == null || size == null) action.invoke(null)
                else {
                    // runCatching turns an allocation failure into null instead of letting it
                    // propagate.
                    val bitmap = runCatching { Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888) }.getOrNull()
                    if (bitmap == null) action.invoke(null)
                    else try {
                        // PixelCopy works asynchronously and reports to the listener on the main
                        // looper. If request itself throws, no listener will run, so the bitmap is
                        // recycled here.
                        PixelCopy.request(renderer, bitmap, ScreenshotCopyListener(holder, renderer, action, bitmap), Handler(Looper.getMainLooper()))
                    } catch (e: Exception) { bitmap.recycle(); action.invoke(null) }
                }
            }
            Unit
        }
        3 -> { val focus = code0 as FocusManager; val busy = code1 as MutableState<Boolean>; val focusTarget = code2 as MutableState<FocusTarget>; val visible = code3 as MutableState<Boolean>
            ZERO_INDEX
            // The busy flag and focus target are reset before focus is cleared, then the target is
            // shown.
            busy.value = false
            focusTarget.value = FocusTarget.NONE
            focus.clearFocus()
            visible.value = true
            Unit
        }
        4 -> { val state = code0 as RemoteMediaState; val onTrue = code1 as () -> Any?; val onFalse = code2 as () -> Any?; val viewModel = code3 as ControllerViewModel
            // The callback is chosen by transportRecovering, and the session is reset on both
            // paths.
            if (state.transportRecovering) onTrue(); else onFalse()
            viewModel.resetSession()
            Unit
        }
        5 -> { val validator = code0 as (List<QuickReplyPreset>) -> Boolean; val onValid = code1 as () -> Any?; val presets = code2 as MutableState<List<QuickReplyPreset>>; val validationError = code3 as MutableState<Any?>
            ZERO_INDEX
            // A preset fails when its trimmed text is empty or longer than 1000 characters; for
            // example, "   " trims to length 0. This check runs first, so the validator only sees
            // presets within range.
            val invalidQuickReply = presets.value.any { val length = it.text.trim().length; length !in 1..1000 }
            // If the validator rejects the list, the share-cap error is set and onValid is not
            // called.
            if (invalidQuickReply) validationError.value = ResourceString(R.string.quick_reply_invalid)
            else if (validator(presets.value)) onValid() else validationError.value = ResourceString(R.string.quick_reply_share_cap)
            Unit
        }
        6 -> { val viewModel = code0 as ControllerViewModel; val track = code1 as VideoTrack; val view = code2 as FrameRenderView; val pending = code3 as MutableState<Any?>
            // The timestamp is taken when the action runs and is passed into the coroutine, not
            // read when the coroutine starts.
            val elapsedRealtime = SystemClock.elapsedRealtime()
            // Because the coroutine runs in viewModelScope, it is cancelled when the view model is
            // cleared.
            viewModel.viewModelScope.launch(block = ControllerCoroutine(viewModel, track, elapsedRealtime, null))
            // The task is posted to the view's message queue, so it runs after the current UI
            // work.
            view.post(TaskRunner(17, pending))
            Unit
        }
        7 -> { val store = code0 as MembershipIntroStore; val introShown = code1 as MutableState<Boolean>; val tab = code2 as MutableState<RemoteTab>; val settingsTab = code3 as MutableState<RemoteTab>
            // apply() persists the flag asynchronously, while the in-memory states below change
            // immediately.
            store.preferences.edit().putBoolean("intro_v1_dismissed", true).apply()
            introShown.value = true
            // The main tab moves to DEVICES, and the settings tab is set to ACCOUNT.
            tab.value = RemoteTab.DEVICES
            settingsTab.value = RemoteTab.ACCOUNT
            Unit
        }
        8 -> { val holder = code0 as ImageAttachmentHolder; val viewModel = code1 as ControllerViewModel; val scope = code2 as CoroutineScope; val error = code3 as MutableState<Any?>
            // Without a token, nothing happens.
            holder.token?.let { token -> val preferredContext = viewModel.connectionSettings; val stateFlow = holder.state
                // The state moves to SENDING only when the holder matches the token and current
                // connection settings and the phase is PREVIEW. A second invoke finds SENDING and
                // sends nothing more.
                val sendingBytes = if (holder.matches(token, preferredContext) && (stateFlow.value as RemoteImageAttachmentState).phase == AttachmentPhase.PREVIEW) {
                    val bytes = (stateFlow.value as RemoteImageAttachmentState).png
                    // If the PREVIEW state has no png, the state is left unchanged and
                    // sendingBytes is null, so no send is launched.
                    if (bytes != null) stateFlow.value = RemoteImageAttachmentState(AttachmentPhase.SENDING, png = bytes)
                    bytes
                } else null
                // The send runs in the supplied scope and gets the error state so it can report
                // failures.
                if (sendingBytes != null) scope.launch { RemoteCoroutine(viewModel, sendingBytes, token, holder, error)(this) }
            }
            Unit
        }
        9 -> { val tab = code0 as String; val view = code1 as View; val enabled = code2 as MutableState<Any?>; val onTabSelected = code3 as MutableState<Any?>
            // The predicate and the callback are read from their states at call time. When the
            // predicate accepts the tab, haptic feedback fires, the callback runs and true is
            // returned. Otherwise the result is false and no feedback fires.
            if ((enabled.value as (String) -> Boolean)(tab)) { view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); (onTabSelected.value as () -> Any?)(); true } else false
        }
        10 -> { val session = code0 as RemoteSession; val controller = code1 as SessionController; val permit = code2 as Permit; val profile = code3 as RemoteMediaProfile
            // check throws IllegalStateException unless the session is still bound to this
            // controller, the active handle is this permit and Permit.isExpired returns true.
            check(session.session === controller && controller.activeHandle === permit && Permit.isExpired(permit))
            val stateFlow = session.mediaState
            // copy keeps every other media field and replaces only the applied profile.
            stateFlow.value = (stateFlow.value as RemoteMediaState).copy(appliedMediaProfile = profile)
            Unit
        }
        11 -> { val session = code0 as RemoteSession; val controller = code1 as SessionController; val permit = code2 as Permit; val profile = code3 as MediaProfileV2
            check(session.session === controller && controller.activeHandle === permit && Permit.isExpired(permit))
            val stateFlow = session.mediaState
            // Only quality and maxFps carry over from MediaProfileV2 into the stored
            // RemoteMediaProfile.
            stateFlow.value = (stateFlow.value as RemoteMediaState).copy(appliedMediaProfile = RemoteMediaProfile(profile.quality, profile.maxFps))
            Unit
        }
        12 -> { val text = code0 as String; val session = code1 as PasteWriter; val terminal = code2 as TerminalSession; val draft = code3 as MutableState<String>
            // The text is appended to the draft, so "ls" plus " -la" becomes "ls -la". The state
            // is set before replaceDraft, so both see the same string.
            val updated = "${draft.value}$text"; draft.value = updated
            // terminal::send is handed over as the function that writes to the terminal.
            session.replaceDraft(updated, terminal::send)
            Unit
        }
        13 -> { val terminal = code0 as TerminalSession; val tab = code1 as TerminalTab; val renameName = code2 as MutableState<String>; val renameError = code3 as MutableState<Any?>
            val id = tab.id
            // finishParsing returns a validity flag and the cleaned name, and only the cleaned
            // name is sent.
            val (valid, cleaned) = TerminalScreen.AnsiParser.finishParsing(renameName.value)
            // The rename is queued only when the name is valid, the terminal is connected and the
            // tab id passes validation. The error is cleared only in that case.
            if (valid && terminal.isConnected() && TerminalIdValidator.isValid(id)) { terminal.enqueueAction(RenameAction(id, cleaned)); renameError.value = null }
            Unit
        }
        else -> { val scope = code0 as CoroutineScope; val busy = code1 as MutableState<Boolean>; val gesture = code2 as GestureController; val list = code3 as List<*>
            // busy is set before the launch so the UI reflects it at once. The block gets the
            // gesture controller and the list.
            busy.value = true; scope.launch(block = CoroutineBlock(gesture, list, null, 26))
            Unit
        }
    }
}

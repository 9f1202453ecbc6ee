/*
 * Packs several UI click handlers into one callable object: each typed constructor stores its
 * arguments in six untyped fields and fixes a kind code, and invoke casts those fields back
 * according to that code. The variants end a controller session, launch a coroutine over three
 * states, switch between the devices and account settings tabs, copy text to the clipboard, start
 * an image pick for an attachment, and validate then submit product feedback. The field names do
 * not describe what each variant stores in them, so each constructor and its matching branch must
 * agree on which slot holds what.
 */
package app.remote.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.feedback.FeedbackHelper
import app.feedback.FeedbackOutcome
import app.feedback.InvalidResult
import app.feedback.ProductFeedbackDraft
import app.feedback.ProductFeedbackSubmissionState
import app.feedback.ProductFeedbackViewModel
import app.feedback.ReadyResult
import app.focus.focusFirstInvalidField
import app.validation.ValidationRules
import com.obdavan.remote.controller.ControllerViewModel

/**
 * Zero-argument action whose behaviour is chosen by [kind]; each constructor
 * captures the values that one variant needs.
 */
class DeferredAction : () -> Unit {

    /**
     * Kind 2 constructor for the settings-tab branch; owner holds the devices-open flag and
     * callback the account-open flag.
     */
    constructor(
        viewModel: ControllerViewModel,
        stateFlow: MutableState<*>,
        secondaryState: MutableState<*>,
        owner: MutableState<*>,
        callback: MutableState<*>,
        tertiaryState: MutableState<*>,
    ) {
        this.kind = 2
        this.viewModel = viewModel
        this.stateFlow = stateFlow
        this.secondaryState = secondaryState
        this.owner = owner
        this.callback = callback
        this.tertiaryState = tertiaryState
    }

    /**
     * Kind 4 constructor for the image-pick branch; the launcher is stored in owner and the
     * attachment holder in callback.
     */
    constructor(
        owner: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
        stateFlow: MutableState<*>,
        viewModel: ControllerViewModel,
        callback: ImageAttachmentHolder,
        secondaryState: MutableState<*>,
        tertiaryState: MutableState<*>,
    ) {
        this.kind = 4
        this.owner = owner
        this.stateFlow = stateFlow
        this.viewModel = viewModel
        this.callback = callback
        this.secondaryState = secondaryState
        this.tertiaryState = tertiaryState
    }

    /**
     * General constructor that takes the kind code directly; it is the only way to build kind 0 or
     * any kind above 4, and its arguments are untyped, so a wrong type shows up only when invoke
     * casts it.
     */
    constructor(
        owner: Any?,
        callback: Any?,
        tertiaryState: Any?,
        viewModel: Any?,
        stateFlow: Any?,
        secondaryState: Any?,
        kind: Int,
    ) {
        this.kind = kind
        this.owner = owner
        this.callback = callback
        this.tertiaryState = tertiaryState
        this.viewModel = viewModel
        this.stateFlow = stateFlow
        this.secondaryState = secondaryState
    }

    /**
     * Kind 3 constructor for the copy branch; the two counters are stored in viewModel and
     * secondaryState despite those names.
     */
    constructor(
        stateFlow: MutableState<*>,
        owner: ClipboardManager,
        callback: String,
        tertiaryState: HapticFeedback,
        viewModel: MutableIntState,
        secondaryState: MutableIntState,
    ) {
        this.kind = 3
        this.stateFlow = stateFlow
        this.owner = owner
        this.callback = callback
        this.tertiaryState = tertiaryState
        this.viewModel = viewModel
        this.secondaryState = secondaryState
    }

    /**
     * Kind 1 constructor; the second lambda, stored in viewModel, is passed to the coroutine as
     * its finishing callback.
     */
    constructor(
        owner: CoroutineScope,
        callback: (Any?) -> Any?,
        stateFlow: MutableState<*>,
        secondaryState: MutableState<*>,
        tertiaryState: MutableState<*>,
        viewModel: (Any?) -> Any?,
    ) {
        this.kind = 1
        this.owner = owner
        this.callback = callback
        this.stateFlow = stateFlow
        this.secondaryState = secondaryState
        this.tertiaryState = tertiaryState
        this.viewModel = viewModel
    }

    /**
     * Untyped slots shared by all variants; each branch of invoke casts them back to the types its
     * constructor stored, so a kind that does not match the contents throws ClassCastException.
     */
    val viewModel: Any?
    val stateFlow: Any?
    val secondaryState: Any?
    val owner: Any?
    val callback: Any?
    val tertiaryState: Any?

    val kind: Int

    /**
     * The casts to MutableState and lambda types cannot be checked at run time, hence the
     * suppression.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            0 -> {
                val controllerState = owner as ControllerState
                val onConfirm = callback as () -> Any?
                val onClose = tertiaryState as () -> Any?
                val model = viewModel as ControllerViewModel
                val confirmShown = stateFlow as MutableState<Any?>
                val menuShown = secondaryState as MutableState<Any?>
                // Runs at most once per confirm flag: confirmShown is set true before the
                // callbacks, so a later tap is ignored, and nothing happens while the controller
                // is disconnecting. With both false, the menu closes, onConfirm then onClose run,
                // and the session is reset.
                if (!(confirmShown.value as Boolean) && !controllerState.disconnecting) {
                    confirmShown.value = true
                    menuShown.value = false
                    onConfirm.invoke()
                    onClose.invoke()
                    model.resetSession()
                }
            }

            1 -> {
                // The coroutine runs in the caller's scope, so cancelling that scope cancels it;
                // invoke returns without waiting for it.
                val scope = owner as CoroutineScope
                val onStart = callback as (Any?) -> Any?
                val firstState = stateFlow as MutableState<Any?>
                val secondState = secondaryState as MutableState<Any?>
                val thirdState = tertiaryState as MutableState<Any?>
                val onFinish = viewModel as (Any?) -> Any?
                scope.launch { RemoteCoroutine(onStart, firstState, secondState, thirdState, onFinish)(this) }
            }

            2 -> {
                val model = viewModel as ControllerViewModel
                val menuShown = stateFlow as MutableState<Any?>
                val feedbackOutcome = secondaryState as MutableState<Any?>
                val devicesOpen = owner as MutableState<Any?>
                val accountOpen = callback as MutableState<Any?>
                val settingsTab = tertiaryState as MutableState<Any?>
                // With no feedback form the feedback reset is skipped, but the menu and
                // settings changes below still apply.
                val feedback: ProductFeedbackViewModel? = model.productFeedback
                if (feedback != null) {
                    // Called before each read of feedback.state in this class.
                    feedback.onScopeChanged()
                    val submission = feedback.state
                    val current = submission.value as ProductFeedbackSubmissionState
                    // The choice depends on the declaration order of the phase enum. Ordinal 1 is
                    // kept unchanged, ordinal 4 restarts from an empty draft, and any other phase
                    // only drops the mail hand-off. Reordering the enum changes which state survives.
                    val next = when (current.phase.ordinal) {
                        1 -> current.copy()
                        4 -> feedback.initialState(ProductFeedbackDraft(), false)
                        else -> current.copy(handoff = null)
                    }
                    submission.value = next
                }
                // One false value is reused for every panel closed below.
                val hidden = false
                menuShown.value = hidden
                feedbackOutcome.value = null
                // Toggles between tabs: with devices open, both panels close and the tab becomes
                // devices; otherwise the account panel opens on the account tab. The menu and
                // feedback outcome above are cleared either way.
                if (devicesOpen.value as Boolean) {
                    devicesOpen.value = hidden
                    accountOpen.value = hidden
                    settingsTab.value = SettingsTab.DEVICES
                } else {
                    accountOpen.value = true
                    settingsTab.value = SettingsTab.ACCOUNT
                }
            }

            3 -> {
                val shown = stateFlow as MutableState<Any?>
                val target = owner as ClipboardManager
                val text = callback as String
                val haptics = tertiaryState as HapticFeedback
                val firstState = viewModel as MutableIntState
                val secondState = secondaryState as MutableIntState
                // Hides the popup first, then hands clipboard, text, haptics and both counters to
                // performAction.
                shown.value = false
                performAction(target, text, haptics, firstState, secondState)
            }

            4 -> {
                val imageLauncher = owner as ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
                val imageAttachmentToken = stateFlow as MutableState<Any?>
                val model = viewModel as ControllerViewModel
                val session = callback as ImageAttachmentHolder
                val pendingJob = secondaryState as MutableState<Any?>
                val onOpenTool = tertiaryState as MutableState<Any?>
                // Nothing happens while a token is already stored, so repeated taps start no
                // second pick.
                if (imageAttachmentToken.value as AttachmentToken? == null) {
                    // Without connection settings no token is made and the branch ends without
                    // effect.
                    val selection = model.connectionSettings
                    var attachment: AttachmentToken? = null
                    if (selection != null) {
                        (pendingJob.value as Job?)?.cancel(null)
                        val attachmentState = session.state
                        // A new attachment is only started while nothing is being sent.
                        if ((attachmentState.value as RemoteImageAttachmentState).phase != AttachmentPhase.SENDING) {
                            attachment = AttachmentToken(selection)
                            // The new token is stored on the holder and the attachment is marked
                            // loading before the picker opens.
                            session.token = attachment
                            attachmentState.value = RemoteImageAttachmentState(AttachmentPhase.LOADING)
                        }
                    }
                    // The tool callback runs before the launch, so it has already run if the
                    // launch then throws.
                    if (attachment != null) {
                        imageAttachmentToken.value = attachment
                        (onOpenTool.value as () -> Any?).invoke()
                        // If launching the picker throws, the token is cleared so a later tap can
                        // start again, and the holder is failed with this token and a resource
                        // string.
                        try {
                            val mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly
                            val request = PickVisualMediaRequest(mediaType)
                            imageLauncher.launch(request)
                        } catch (cause: Exception) {
                            imageAttachmentToken.value = null
                            session.fail(attachment, ResourceString(2131691078))
                        }
                    }
                }
            }

            else -> {
                // Every kind other than 0 to 4 lands here and submits product feedback.
                val feedback = owner as ProductFeedbackViewModel
                val rules = callback as ValidationRules
                val focusManager = tertiaryState as FocusManager
                val submit = viewModel as (Any?) -> Any?
                val firstField = stateFlow as FocusRequester
                val secondField = secondaryState as FocusRequester
                feedback.onScopeChanged()
                val submission = feedback.state
                val current = submission.value as ProductFeedbackSubmissionState
                // Validate the draft; an invalid one moves focus, a valid one is submitted.
                val message = if (current.canSubmit) {
                    when (val result = FeedbackHelper.validate(current.draft, feedback.config, rules)) {
                        is InvalidResult -> {
                            // An invalid draft is marked attempted and its notice cleared; message
                            // stays null, so focus moves to the first invalid field.
                            submission.value = current.copy(attempted = true, notice = null)
                            null
                        }
                        is ReadyResult -> {
                            // A valid draft is marked attempted and its message is returned for
                            // submission.
                            submission.value = current.copy(attempted = true)
                            result.message
                        }
                    }
                } else {
                    // When submission is not allowed, focus moves just as for an invalid draft.
                    null
                }
                if (message == null) {
                    // Both field requesters are passed along with the view model so the helper can
                    // pick which field gets focus.
                    focusFirstInvalidField(feedback, firstField, secondField)
                } else {
                    // Focus is cleared before submitting, which can dismiss the keyboard.
                    focusManager.clearFocus()
                    val outcome = submit.invoke(message) as FeedbackOutcome
                    // State is reread after submit, and the outcome is stored only if the
                    // refreshed state still allows submission.
                    feedback.onScopeChanged()
                    val latest = submission.value as ProductFeedbackSubmissionState
                    if (latest.canSubmit) {
                        submission.value = latest.copy(outcome = outcome)
                    }
                }
            }
        }
    }
}

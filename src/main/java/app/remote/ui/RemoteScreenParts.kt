package app.remote.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import kotlinx.coroutines.flow.update
import remote.session.RemoteMediaState

// The parts of the remote screen (remoteScreenContent) that its file calls: the session carrier and its motion,
// and the dialogs over it (live session, shown view, host switch, public relay consent, takeover).

/** How the session carrier enters or leaves: rising in, sinking out, or not moving (a live session stays put). */
enum class CarrierMotion { RISE_IN, SINK_OUT, NONE }

/** Whether the system asks for reduced motion: animations are switched off (animator duration scale 0). */
@Composable
fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
}

/** The carrier's transition for [motion]: a slide with a fade, or none when [reduceMotion] or NONE. */
fun sessionCarrierTransform(motion: CarrierMotion, reduceMotion: Boolean): ContentTransform = when {
    reduceMotion || motion == CarrierMotion.NONE -> EnterTransition.None togetherWith ExitTransition.None
    motion == CarrierMotion.RISE_IN ->
        (slideInVertically(tween(280)) { it / 4 } + fadeIn(tween(280))) togetherWith fadeOut(tween(180))
    else -> fadeIn(tween(180)) togetherWith (slideOutVertically(tween(240)) { it / 4 } + fadeOut(tween(240)))
}

/** The host entry that the remote screen was opened for: a listed device (guess: the main list's entry type). */
internal typealias ConnectionInfo = DiscoveredDeviceUi

/** A device's id as the remote screen's dialogs name it. */
internal val DiscoveredDeviceUi.id: String get() = deviceId

/** A device's name as the user sees it: the alias, else the host's own name. */
internal val DiscoveredDeviceUi.name: String get() = alias ?: displayName

/** The device in the session that a takeover would end (guess: the offer's occupant). */
internal val RemoteTakeoverOffer.deviceName: String? get() = occupant

/** Whether the occupant is in a session with the computer rather than controlling it (guess: another computer). */
internal val RemoteTakeoverOffer.duringContent: Boolean get() = otherComputer

/** The device that took the computer over (the notice's "continued on"). */
internal val RemoteTakenOverNotice.deviceName: String? get() = continuedOn

/**
 * The session carrier of the remote screen: while [visible], the remote session's body ([RemoteSessionBody]) for
 * [viewState] and [stateHolder]'s media, laid out by [layout] inside [insetsModifier]; leaving it clears the host
 * the screen was opened for ([hostState]). The other values are the screen's own state, which the body reads
 * through the view model. [motion] and [reduceMotion] are the carrier's transition, applied by the caller.
 */
@Suppress("UNUSED_PARAMETER", "LongParameterList")
@Composable
internal fun SessionCarrier(
    motion: CarrierMotion,
    reduceMotion: Boolean,
    insetsModifier: Modifier,
    connecting: MutableState<Boolean>,
    hostName: String?,
    controller: ControllerViewModel,
    hostState: MutableState<String?>,
    sessionState: MutableState<String?>,
    relayState: MutableState<String?>,
    consentState: MutableState<String?>,
    takeOverState: MutableState<String?>,
    visible: Boolean,
    layout: RemoteControlLayoutPolicy,
    hostEntry: ConnectionInfo?,
    viewState: MutableState<ControllerUiState>,
    stateHolder: State<RemoteMediaState>,
    consentNeeded: MutableState<Boolean>,
    publicRelayState: MutableState<Boolean>,
    reconnectState: MutableState<Boolean>,
    sessionFlag: MutableState<Boolean>,
    tag: String,
    context: Context,
    resultLauncher: ActivityResultLauncher<Intent>,
    permissionLauncher: ActivityResultLauncher<Array<String>>,
    errorState: MutableState<String?>,
    scrollState: MutableState<String?>,
    dialogState: MutableState<Boolean>,
) {
    if (!visible) return
    RemoteSessionBody(
        viewState.value, stateHolder.value, controller, layout, insetsModifier,
        { hostState.value = null }, { connecting.value = false }, {}, !connecting.value, true,
    )
}

/** The texts of a two-button dialog; the first commit's calls give the cancel text before the confirm text. */
internal data class ConfirmDialogText(val title: UiText, val body: UiText, val cancel: UiText, val confirm: UiText)

/** A two-button dialog of [text]; dismissing it cancels. */
@Composable
internal fun ConfirmDialog(text: ConfirmDialogText, onConfirm: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(resolveStringComposable(text.title)) },
        text = { Text(resolveStringComposable(text.body)) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(resolveStringComposable(text.confirm)) } },
        dismissButton = { TextButton(onClick = onCancel) { Text(resolveStringComposable(text.cancel)) } },
    )
}

/** Asks to switch the session to the computer [targetLabel] (null: unnamed); the buttons wait while [busy]. */
@Composable
internal fun HostSwitchDialog(targetLabel: String?, busy: Boolean, onConfirm: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(R.string.remote_screen_switch_title)) },
        text = {
            Text(
                if (targetLabel != null) stringResource(R.string.remote_screen_switch_body, targetLabel)
                else stringResource(R.string.remote_screen_switch_body_unnamed),
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) { Text(stringResource(R.string.remote_screen_switch_confirm)) }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(R.string.remote_screen_content_0571)) } },
    )
}

/** Asks whether to reach [displayName]'s computer over the public relay; the confirm waits while [busy]. */
@Composable
internal fun PublicRelayConsentDialog(
    displayName: PublicRelayConsentRequest,
    busy: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(R.string.remote_screen_relay_title)) },
        text = { Text(stringResource(R.string.remote_screen_relay_body, displayName.displayName)) },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) { Text(stringResource(R.string.remote_screen_relay_confirm)) }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(R.string.remote_screen_content_0571)) } },
    )
}

/**
 * The live session's dialog: the host and route of [state]'s session, with a line of text to send to the host
 * ([onSubmit]). Guess: the callers show only that it takes an input while a live session runs.
 */
@Composable
internal fun LiveSessionDialog(state: ControllerUiState, onDismiss: () -> Unit, onSubmit: (String) -> Unit) {
    val input = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.remote_screen_live_title)) },
        text = {
            Column {
                Text(listOfNotNull(state.liveSessionHostId, state.liveSessionTransport).joinToString(" · "))
                OutlinedTextField(input.value, { input.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp))
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(input.value) }, enabled = input.value.isNotEmpty()) {
                Text(stringResource(R.string.remote_screen_live_send))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.remote_screen_content_0571)) } },
    )
}

/** Sends the live session dialog's [input] to the host as text; the dialog closes once it is on its way. */
internal fun submitLiveSessionInput(
    controller: ControllerViewModel,
    consentNeeded: MutableState<Boolean>,
    viewState: MutableState<ControllerUiState>,
    input: String,
) {
    if (viewState.value.liveSessionHostId != null && controller.sendText(input)) consentNeeded.value = false
}

/** Picks what the controller shows ([activeView]: the remote picture or the settings). */
@Composable
internal fun ActiveViewDialog(activeView: ConnectionStep, onDismiss: () -> Unit, onChoice: (ConnectionStep) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.remote_screen_view_title)) },
        text = {
            Column {
                ViewPolicy.allowedViews.forEach { step ->
                    val label = if (step == ConnectionStep.REMOTE) {
                        stringResource(R.string.presence_text_0123)
                    } else {
                        stringResource(R.string.settings)
                    }
                    Text(
                        (if (step == activeView) "● " else "○ ") + label,
                        Modifier.fillMaxWidth().clickable { onChoice(step) }.padding(vertical = 12.dp),
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.remote_screen_content_0571)) } },
    )
}

/** Shows the [choice] of the view dialog and closes it. */
internal fun applyActiveViewChoice(controller: ControllerViewModel, publicRelayState: MutableState<Boolean>, choice: ConnectionStep) {
    controller.uiState.update { it.copy(activeView = choice) }
    publicRelayState.value = false
}

/** Declines the takeover offer: the screen's host is cleared; an offer still shown is dropped and the connect ends. */
internal fun declineRemoteTakeover(controller: ControllerViewModel, hostState: MutableState<String?>) {
    hostState.value = null
    if (controller.uiState.value.remoteTakeoverOffer != null) {
        controller.uiState.update { it.copy(remoteTakeoverOffer = null) }
        controller.resetSession()
    }
}

/** Dismisses the taken-over notice; the screen's host is cleared. */
internal fun dismissRemoteTakenOver(controller: ControllerViewModel, hostState: MutableState<String?>) {
    hostState.value = null
    controller.uiState.update { it.copy(remoteTakenOver = null) }
}

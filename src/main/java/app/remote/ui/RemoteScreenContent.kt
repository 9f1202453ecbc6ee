/*
 * Builds the remote-control screen as a composable lambda. It picks a layout class from the
 * window's fold and the screen size, animates a session carrier in or out, and draws a status-bar
 * scrim with the controller state above it. After that it adds whichever dialogs the view state
 * and flags call for. State flows in one direction: the caller's MutableState holders and
 * ControllerUiState are read during composition, and dialog callbacks write back to those holders
 * or call ControllerViewModel methods. The stacking order is carrier, then scrim at z 3, then
 * controller state at z 4, with the dialogs composed after the Surface.
 */
package app.remote.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo
import app.remote.stream.StreamState
import app.remote.text.TakenOverTitle
import app.remote.text.TakeoverDuringContentTitle
import app.remote.text.TakeoverTitle
import app.remote.theme.RemoteBackground
import app.remote.theme.RemoteOnBackground
import com.obdavan.remote.controller.ControllerViewModel

/**
 * Returns the UI as a lambda instead of being composable itself, so none of the holders are read
 * until the lambda is composed, and each later read of a holder's value recomposes it.
 */
@Suppress("LongParameterList")
internal fun remoteScreenContent(
    viewState: MutableState<ControllerUiState>,
    controller: ControllerViewModel,
    windowLayoutInfo: WindowLayoutInfo?,
    visible: Boolean,
    hideOverlay: Boolean,
    connecting: MutableState<Boolean>,
    hostName: String?,
    hostState: MutableState<String?>,
    sessionState: MutableState<String?>,
    relayState: MutableState<String?>,
    consentState: MutableState<String?>,
    takeOverState: MutableState<String?>,
    hostEntry: ConnectionInfo?,
    stateHolder: State<StreamState>,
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
): @Composable () -> Unit = {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = RemoteBackground,
        contentColor = RemoteOnBackground,
    ) {
        // zIndex only orders children of this Box, which is what keeps the scrim and the
        // controller state above the animated carrier.
        Box(Modifier.fillMaxSize().background(RemoteBackground)) {
            // The configuration is read inside composition, so a rotation or a resize recomposes
            // this with the new sizes and orientation.
            val configuration = LocalConfiguration.current
            // Only the first FoldingFeature counts. A null windowLayoutInfo or a window without a
            // fold gives null here, which makes bookFold false.
            val foldingFeature = windowLayoutInfo?.displayFeatures
                ?.filterIsInstance<FoldingFeature>()
                ?.firstOrNull()
            // A vertical separating fold (book posture) counts as an expanded layout.
            val bookFold = foldingFeature != null &&
                foldingFeature.isSeparating &&
                foldingFeature.orientation == FoldingFeature.Orientation.VERTICAL
            val widthDp = configuration.screenWidthDp.dp
            val heightDp = configuration.screenHeightDp.dp
            val landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            val layoutClass = when {
                // Both sides must reach 600dp unless there is a book fold. For example, 840x1000
                // gives EXPANDED_FOLD, while 900x420 falls through to the orientation check.
                bookFold || (widthDp >= 600.dp && heightDp >= 600.dp) -> LayoutMode.EXPANDED_FOLD
                // Reached only when the layout is not expanded. A 900x420 screen in landscape
                // orientation gives PHONE_LANDSCAPE.
                landscape -> LayoutMode.PHONE_LANDSCAPE
                else -> LayoutMode.PHONE_PORTRAIT
            }
            // For example, PHONE_LANDSCAPE yields the policy (PHONE_LANDSCAPE, 34, true, 16), and
            // EXPANDED_FOLD yields (EXPANDED_FOLD, 44, false, 12).
            val layout = RemoteControlLayoutPolicy(
                layoutClass,
                if (layoutClass == LayoutMode.PHONE_LANDSCAPE) 34 else 44,
                layoutClass != LayoutMode.EXPANDED_FOLD,
                when (layoutClass) {
                    // Portrait and expanded share 12 and only landscape differs. The when lists
                    // every LayoutMode, so adding a mode requires a new branch here.
                    LayoutMode.PHONE_PORTRAIT -> 12
                    LayoutMode.PHONE_LANDSCAPE -> 16
                    LayoutMode.EXPANDED_FOLD -> 12
                },
            )
            // Only the top and horizontal safe-drawing insets are padded, leaving the bottom edge
            // unpadded. The modifier is handed to SessionCarrier rather than applied to this Box.
            val insetsModifier = Modifier.windowInsetsPadding(
                WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
            )
            val reduceMotion = rememberReducedMotion()
            // A session counts as active whenever liveSessionHostId is non-null, whatever the
            // stream state.
            val sessionActive = viewState.value.liveSessionHostId != null
            // While a session is active there is no carrier motion in either direction. Without
            // one, visible=true gives RISE_IN and visible=false gives SINK_OUT.
            val motion = when {
                visible && !sessionActive -> CarrierMotion.RISE_IN
                !visible && !sessionActive -> CarrierMotion.SINK_OUT
                else -> CarrierMotion.NONE
            }
            // The content lambda ignores the animated value and renders SessionCarrier from the
            // current arguments, so entering and leaving content look the same and only the
            // transition from sessionCarrierTransform differs.
            AnimatedContent(
                targetState = visible,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = { sessionCarrierTransform(motion, reduceMotion) },
                label = "remote-session-carrier",
            ) { _ ->
                SessionCarrier(
                    motion,
                    reduceMotion,
                    insetsModifier,
                    connecting,
                    hostName,
                    controller,
                    hostState,
                    sessionState,
                    relayState,
                    consentState,
                    takeOverState,
                    visible,
                    layout,
                    hostEntry,
                    viewState,
                    stateHolder,
                    consentNeeded,
                    publicRelayState,
                    reconnectState,
                    sessionFlag,
                    tag,
                    context,
                    resultLauncher,
                    permissionLauncher,
                    errorState,
                    scrollState,
                    dialogState,
                )
            }

            // Status-bar scrim above the carrier.
            if (!connecting.value && !hideOverlay) {
                // The scrim is as tall as the status-bar inset and sits at z 3, so carrier content
                // drawn under the status bar is covered. It is left out while connecting or when
                // hideOverlay is set.
                Box(
                    Modifier.fillMaxWidth()
                        .windowInsetsTopHeight(WindowInsets.statusBars)
                        .align(Alignment.TopCenter)
                        .zIndex(3f)
                        .background(RemoteBackground),
                )
            }

            // Drawn at z 4, above the scrim. Live actions are shown exactly when the carrier is
            // visible.
            renderControllerState(
                state = viewState.value,
                streamState = stateHolder.value,
                controller = controller,
                modifier = Modifier.fillMaxSize().zIndex(4f),
                showLiveActions = visible,
            )
        }
    }

    if (consentNeeded.value && viewState.value.liveSessionHostId != null) {
        // Needs both the consentNeeded flag and a live host. Dismissing only clears the flag,
        // while a submission goes through submitLiveSessionInput with the same holders.
        LiveSessionDialog(
            viewState.value,
            { consentNeeded.value = false },
            { input -> submitLiveSessionInput(controller, consentNeeded, viewState, input) },
        )
    }

    if (publicRelayState.value && viewState.value.liveSessionHostId != null) {
        // Uses the same pattern with publicRelayState as the flag: dismissing clears it, and a
        // choice is handed to applyActiveViewChoice.
        ActiveViewDialog(
            viewState.value.activeView,
            { publicRelayState.value = false },
            { choice -> applyActiveViewChoice(controller, publicRelayState, choice) },
        )
    }

    val pendingDeviceId = viewState.value.pendingDeviceSwitchId
    if (pendingDeviceId != null) {
        // The label is the name of the first device whose id matches, or null if none does. The
        // busy state comes from remoteImageOperationInProgress.
        HostSwitchDialog(
            targetLabel = viewState.value.devices.firstOrNull { device -> device.id == pendingDeviceId }?.name,
            busy = viewState.value.remoteImageOperationInProgress,
            onConfirm = controller::confirmHostSwitch,
            onCancel = controller::cancelHostSwitch,
        )
    }

    val pendingPublicRelay = viewState.value.pendingPublicRelayConsent
    if (pendingPublicRelay != null) {
        // The pending consent value itself is the name shown in the dialog.
        PublicRelayConsentDialog(
            displayName = pendingPublicRelay,
            busy = viewState.value.publicRelayConsentBusy,
            onConfirm = controller::confirmPublicRelayConsent,
            onCancel = controller::cancelPublicRelayConsent,
        )
    }

    val pendingTakeover = viewState.value.remoteTakeoverOffer
    if (pendingTakeover != null) {
        val caption = pendingTakeover.deviceName
        val content = pendingTakeover.duringContent
        // duringContent chooses both the title and which pair of body texts is used.
        val title = if (content) TakeoverDuringContentTitle else TakeoverTitle
        val body = if (content) {
            // An empty caption is treated like a missing one, so the text without an argument is
            // used.
            if (!caption.isNullOrEmpty()) UiText(2131690857, listOf(caption)) else UiText(2131690858)
        } else if (!caption.isNullOrEmpty()) {
            // Outside content, a named device gets the text that takes the caption as its
            // argument.
            UiText(2131690862, listOf(caption))
        } else {
            UiText(2131690863)
        }
        // Confirming calls takeOverRemote directly. Cancelling goes through declineRemoteTakeover
        // so that hostState can be updated along with the controller.
        ConfirmDialog(
            ConfirmDialogText(title, body, UiText(2131689686), UiText(2131690861)),
            onConfirm = controller::takeOverRemote,
            onCancel = { declineRemoteTakeover(controller, hostState) },
        )
    }

    RemoteTakenOverDialog(viewState, controller, hostState)
}

/**
 * The notice that another device took the computer over ([ControllerUiState.remoteTakenOver]): confirming connects
 * to it again, cancelling dismisses the notice and clears the screen's host ([hostState]). The remote screen in the
 * build (RemoteSessionBody) shows it too.
 */
@Composable
internal fun RemoteTakenOverDialog(viewState: State<ControllerUiState>, controller: ControllerViewModel, hostState: MutableState<String?>) {
    val remoteTakenOver = viewState.value.remoteTakenOver
    // Nothing is composed while remoteTakenOver is null, so callers can include this dialog
    // unconditionally.
    if (remoteTakenOver != null) {
        val caption = remoteTakenOver.deviceName
        // Either null or "" selects the text without an argument. Any other caption is passed as
        // the single format argument.
        val body = if (!caption.isNullOrEmpty()) {
            UiText(2131690854, listOf(caption))
        } else {
            UiText(2131690855)
        }
        // The two actions split: confirming only calls the controller, while cancelling also
        // passes hostState so the screen's host can be cleared.
        ConfirmDialog(
            ConfirmDialogText(TakenOverTitle, body, UiText(2131690865), UiText(2131689723)),
            onConfirm = controller::reconnectAfterRemoteTakenOver,
            onCancel = { dismissRemoteTakenOver(controller, hostState) },
        )
    }
}

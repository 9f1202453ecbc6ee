/*
 * Builds the composable body for each state of the controller's AnimatedContent, where the Boolean
 * target says whether the controller is visible. There are four branches: a visible controller
 * that is leaving, a visible controller, a hidden controller with a pending id outside embedded
 * mode, and the entry-page navigator. The visible branch feeds a side effect with wasConnecting.
 * The exiting branch reads wasConnecting to choose which screen stays up. The navigator keeps
 * previousEntry, chooses a page transition by comparing it with the new entry, and hands
 * previousEntry to a side effect that runs after composition.
 */
package app.remote.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.EnterExitState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import app.remote.anim.ProgressDerivation
import app.remote.common.StaticAction
import app.remote.nav.EntrySync
import com.obdavan.remote.controller.ControllerViewModel
import remote.session.RemoteMediaState

/** Builds the content shown for each state of the controller's AnimatedContent. */
internal fun controllerEntryContent(
    navTransition: NavTransition,
    skipAnimation: Boolean,
    hiddenModifier: Modifier,
    fullScreen: MutableState<Boolean>,
    deviceId: String?,
    controllerViewModel: ControllerViewModel,
    connectingDeviceId: MutableState<String?>,
    busy: MutableState<Boolean>,
    openDeviceState: MutableState<*>,
    lastDeviceState: MutableState<*>,
    previewDeviceId: MutableState<String?>,
    embedded: Boolean,
    headerOptions: HeaderOptions,
    pageTarget: DiscoveredDeviceUi?,
    controllerState: MutableState<ControllerUiState>,
    mediaState: State<RemoteMediaState>,
    headerPrimaryState: MutableState<*>,
    headerSecondaryState: MutableState<*>,
    terminalDeviceId: MutableState<String?>,
    entryPageState: MutableState<*>,
    localName: String,
    context: Context,
    firstLauncher: ManagedActivityResultLauncher<*, *>,
    secondLauncher: ManagedActivityResultLauncher<*, *>,
    entryDialogState: MutableState<*>,
    entrySheetState: MutableState<*>,
    entryMenuState: MutableState<*>,
): @Composable AnimatedContentScope.(Boolean) -> Unit = { controllerVisible ->
    val progress = rememberEntryProgress(navTransition, skipAnimation)
    val exiting = transition.targetState == EnterExitState.PostExit
    val progressState = remember(progress) { derivedStateOf(ProgressDerivation(5, progress)) }
    val wasConnecting = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize()
            .then(if (controllerVisible) Modifier.graphicsLayer(ProgressLayer(progress, 3, EntryLayerSpec)) else Modifier)
            .then(if (!controllerVisible && !fullScreen.value) hiddenModifier else Modifier),
    ) {
        // The exiting test is checked first, so a visible controller that is leaving never reaches
        // the normal visible rendering below.
        if (controllerVisible && exiting) {
            // Keep the last screen on display while the controller animates out.
            if (wasConnecting.value) {
                // These actions are remembered with no keys, so the same instances survive
                // recomposition while the exit animation runs.
                val primaryAction = remember { StaticAction(7) }
                val secondaryAction = remember { StaticAction(7) }
                ConnectingScreen(primaryAction, secondaryAction, Modifier.weight(1f), busy.value)
            } else {
                LoadingScreen(1.0f, false, Modifier.weight(1f))
            }
        } else if (controllerVisible) {
            // The connecting screen shows only when no deviceId is passed and the state reports
            // not connected. For example, deviceId "d1" always goes to the body, even while
            // disconnected.
            val showConnecting = deviceId == null && !controllerState.value.isConnected
            // This is keyed on showConnecting, so a new effect object is built only when the flag
            // flips. SideEffect runs it after each successful composition, and it is given
            // wasConnecting, which the exiting branch reads.
            val connectingEffect = remember(showConnecting) { ConnectingFlagEffect(showConnecting, wasConnecting, 0) }
            SideEffect(connectingEffect)
            if (showConnecting) {
                // attempt is null when no device is connecting. The error flag passed below is
                // then false and the error is null.
                val attempt = connectingDeviceId.value?.let { controllerViewModel.connectionAttempt(it) }
                val primaryAction = remember(connectingDeviceId, controllerViewModel) {
                    ViewModelAction(controllerViewModel, connectingDeviceId, 5)
                }
                // This is keyed on the state holder rather than its value, so the action is
                // rebuilt only if the MutableState instance itself changes.
                val secondaryAction = remember(connectingDeviceId) { StateAction(21, connectingDeviceId) }
                ConnectingScreen(
                    primaryAction, secondaryAction, Modifier.weight(1f), busy.value,
                    attempt != null && attempt.hasError, attempt?.error,
                )
            } else {
                // Reading both .value properties here subscribes this branch, so any change to
                // controller or media state recomposes the body.
                val state = controllerState.value
                val media = mediaState.value
                val bodyModifier = Modifier.weight(1f)
                val busyAction = remember(busy) { StateAction(22, busy) }
                val connectingAction = remember(connectingDeviceId) { StateAction(23, connectingDeviceId) }
                // All four keys are state holders, so the handler is recreated only when a holder
                // is replaced, not when the values it holds change.
                val onOpenDevice = remember(connectingDeviceId, openDeviceState, lastDeviceState, previewDeviceId) {
                    OpenDeviceHandler(connectingDeviceId, openDeviceState, lastDeviceState, previewDeviceId)
                }
                // The animation flag is true only for a RISE_IN transition that is not skipped.
                // Reading progressState.value here ties recomposition to the derived progress.
                ControllerScreenBody(
                    state, media, controllerViewModel, bodyModifier, busyAction, connectingAction, onOpenDevice,
                    navTransition == NavTransition.RISE_IN && !skipAnimation, progressState.value,
                )
            }
        } else if (controllerState.value.pendingId != null && !embedded) {
            // The header is hidden in fullscreen and on the REMOTE step.
            if (!fullScreen.value && controllerState.value.activeView != ConnectionStep.REMOTE) {
                val state = controllerState.value
                val primaryAction = remember { StateAction(19, headerPrimaryState) }
                val secondaryAction = remember { StateAction(20, headerSecondaryState) }
                ControllerHeader(state, controllerViewModel, headerOptions, primaryAction, secondaryAction)
            }
            // The dispatch uses the ordinal of the sanitized view, so reordering the
            // ConnectionStep constants changes which branch runs. Ordinal 0 shows the body, 1 to 3
            // show nothing below the header, and 4 shows the account screen.
            when (ViewPolicy.sanitizeView(controllerState.value.activeView).ordinal) {
                0 -> {
                    val state = controllerState.value
                    val media = mediaState.value
                    val bodyModifier = Modifier.weight(1f)
                    val onOpenDevice = remember(openDeviceState, lastDeviceState, previewDeviceId) {
                        DeviceStateHandler(openDeviceState, lastDeviceState, previewDeviceId, 1)
                    }
                    // Only onOpenDevice is named, so the remaining parameters take their defaults.
                    ControllerScreenBody(state, media, controllerViewModel, bodyModifier, onOpenDevice = onOpenDevice)
                }
                1, 2, 3 -> {}
                4 -> AccountScreen(controllerState.value, controllerViewModel, Modifier.weight(1f))
                else -> throw NoWhenBranchMatchedException()
            }
        } else {
            // Any accountMode other than the exact text "signed-in" falls through to the Home
            // page.
            val signedIn = controllerState.value.accountMode == "signed-in"
            val targetId = pageTarget?.deviceId
            val terminalId = terminalDeviceId.value
            val previewId = previewDeviceId.value
            // The terminal check comes before the preview check. For example, with target "d1",
            // terminal "d1" and preview "d1", the result is TERMINAL. With terminal "d2" and
            // preview "d1", it is PREVIEW.
            val entry = if (signedIn && targetId != null) {
                if (terminalId == targetId) {
                    EntryPage(EntryPageKind.TERMINAL, targetId)
                } else if (previewId == targetId) {
                    EntryPage(EntryPageKind.PREVIEW, targetId)
                } else {
                    EntryPage(EntryPageKind.DETAIL, targetId)
                }
            } else {
                EntryPage.Home
            }
            // previousEntry is seeded once with the first entry, so the first composition compares
            // equal and gets NONE.
            val previousEntry = remember { mutableStateOf(entry) }

            // Picks the page transition from the previous entry; a cached device snapshot
            // turns opening and closing a detail page into a container transform.
            val pageTransition = remember(entry) {
                // Here previousEntry still holds the prior entry, because the EntrySync side
                // effect below runs only after this composition.
                val from = previousEntry.value
                // When the new entry has no device, the lookup falls back to the previous one. For
                // example, going from DETAIL "d1" to Home looks up "device:d1", so closing can
                // match opening.
                val snapshotId = entry.deviceId ?: previousEntry.value.deviceId
                val snapshot = if (snapshotId != null) CacheRegistry.registry["device:$snapshotId"] else null
                val hasSnapshot = snapshot != null
                val to = entry.kind
                if (from == entry) {
                    NavTransition.NONE
                } else if (from.kind == EntryPageKind.HOME && to == EntryPageKind.DETAIL) {
                    if (hasSnapshot) NavTransition.CONTAINER_OPEN else NavTransition.PUSH
                } else if (from.kind == EntryPageKind.DETAIL && to == EntryPageKind.HOME) {
                    if (hasSnapshot) NavTransition.CONTAINER_CLOSE else NavTransition.POP
                } else if (to == EntryPageKind.TERMINAL) {
                    NavTransition.PUSH
                } else if (to == EntryPageKind.PREVIEW) {
                    NavTransition.PUSH
                } else if (from.kind == EntryPageKind.TERMINAL || from.kind == EntryPageKind.PREVIEW) {
                    NavTransition.POP
                } else {
                    // This branch is reached, for example, by going from DETAIL for one device to
                    // DETAIL for another.
                    NavTransition.NONE
                }
            }
            // This is keyed on entry, so a new sync effect is made only when the page changes.
            // After it runs, the next entry change compares against this entry.
            val syncEntry = remember(entry) { EntrySync(entry, 11, previousEntry) }
            SideEffect(syncEntry)
            val pageModifier = Modifier.weight(1f)
            // The spec is rebuilt only when the chosen transition or the skip flag changes.
            val transitionSpec = remember(pageTransition, skipAnimation) {
                EntryTransitionSpec(pageTransition, skipAnimation, 1)
            }
            // The content lambda receives page, not entry. During a transition the outgoing page
            // keeps rendering from its own value.
            AnimatedContent(
                targetState = entry,
                modifier = pageModifier,
                transitionSpec = transitionSpec,
                label = "entry-page",
            ) { page ->
                EntryPageContent(
                    page, pageTransition, skipAnimation, controllerState, controllerViewModel, terminalDeviceId,
                    lastDeviceState, previewDeviceId, openDeviceState, entryPageState, localName, context,
                    firstLauncher, secondLauncher, entryDialogState, entrySheetState, entryMenuState,
                )
            }
        }
    }
}

package app.remote.ui

import android.content.Context
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.window.layout.WindowInfoTracker
import kotlinx.coroutines.flow.emptyFlow
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import remote.session.RemoteMediaState

// The names that the entry router (ControllerScreen2.controllerEntryContent) calls and the first commit leaves out.

/** How an entry page or the controller comes in: by the entry router's choice from the previous page. */
enum class NavTransition {
    NONE,
    PUSH,
    POP,
    CONTAINER_OPEN,
    CONTAINER_CLOSE,
    RISE_IN,
}

/** What the controller's header offers besides its title: the back button and the menu button. */
data class HeaderOptions(val showBack: Boolean = true, val showMenu: Boolean = true)

/** Whether a live session with a host is open: the router shows the controller body instead of the connecting screen. */
internal val ControllerUiState.isConnected: Boolean get() = liveSessionHostId != null

/** The host that a switch waits for (ControllerUiState.pendingDeviceSwitchId); the router then shows its header. */
internal val ControllerUiState.pendingId: String? get() = pendingDeviceSwitchId

/** A connect to [deviceId] under way or failed ([ControllerViewModel.connectionAttempt]); [error] says why it failed. */
data class ConnectionAttempt(val deviceId: String, val hasError: Boolean, val error: String?)

/** Entry transitions last this long (a guess; the first commit holds no duration). */
private const val ENTRY_MILLIS = 240

/** The entry transition's progress, 0 while the content is out and 1 once it is in; no animation skips to the end. */
@Composable
fun AnimatedVisibilityScope.rememberEntryProgress(navTransition: NavTransition, skipAnimation: Boolean): State<Float> =
    transition.animateFloat(
        transitionSpec = { if (skipAnimation || navTransition == NavTransition.NONE) snap() else tween(ENTRY_MILLIS) },
        label = "entry-progress",
    ) { if (it == EnterExitState.Visible) 1f else 0f }

/** The rise-in of the controller: how far (a fraction of its height) it rises while it fades in. */
object EntryLayerSpec {
    const val riseFraction = 0.04f
}

/** The controller's graphics layer ([kind] 3): faded and lowered by the entry progress, as [spec] says. */
class ProgressLayer(
    private val progress: State<Float>,
    private val kind: Int,
    private val spec: EntryLayerSpec,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        val value = progress.value.coerceIn(0f, 1f)
        scope.alpha = value
        scope.translationY = (1f - value) * scope.size.height * spec.riseFraction
    }
}

/**
 * The connecting screen's retry ([kind] 5): connects again to the host whose connect is under way. Guess: the kind's
 * body is not in the tree; the button beside it cancels (StateAction 21).
 */
class ViewModelAction(
    private val viewModel: ControllerViewModel,
    private val deviceId: MutableState<String?>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        val id = deviceId.value ?: return
        viewModel.cancelPendingConnect()
        viewModel.startRemoteControl(id)
    }
}

/** Opens another host from the controller: it becomes the host being connected, the open and the last one. */
class OpenDeviceHandler(
    private val connectingDeviceId: MutableState<String?>,
    private val openDeviceState: MutableState<*>,
    private val lastDeviceState: MutableState<*>,
    private val previewDeviceId: MutableState<String?>,
) : (String) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(deviceId: String) {
        connectingDeviceId.value = deviceId
        (openDeviceState as MutableState<String?>).value = deviceId
        (lastDeviceState as MutableState<String?>).value = deviceId
        previewDeviceId.value = null
    }
}

/** Opens another host from a pending host's body ([kind] 1): it becomes the open and the last host. */
class DeviceStateHandler(
    private val openDeviceState: MutableState<*>,
    private val lastDeviceState: MutableState<*>,
    private val previewDeviceId: MutableState<String?>,
    private val kind: Int,
) : (String) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(deviceId: String) {
        (openDeviceState as MutableState<String?>).value = deviceId
        (lastDeviceState as MutableState<String?>).value = deviceId
        previewDeviceId.value = null
    }
}

/**
 * The entry pages' transition ([kind] 1): a push slides the new page in from the end, a pop from the start, a
 * container transform grows or shrinks the page, no transition (or no animation) swaps at once.
 */
class EntryTransitionSpec(
    private val transition: NavTransition,
    private val skipAnimation: Boolean,
    private val kind: Int,
) : (AnimatedContentTransitionScope<EntryPage>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<EntryPage>): ContentTransform {
        if (skipAnimation) return fadeIn(snap()) togetherWith fadeOut(snap())
        return when (transition) {
            NavTransition.NONE -> fadeIn(snap()) togetherWith fadeOut(snap())
            NavTransition.PUSH ->
                slideInHorizontally(tween(ENTRY_MILLIS)) { it } togetherWith slideOutHorizontally(tween(ENTRY_MILLIS)) { -it / 4 }
            NavTransition.POP ->
                slideInHorizontally(tween(ENTRY_MILLIS)) { -it / 4 } togetherWith slideOutHorizontally(tween(ENTRY_MILLIS)) { it }
            NavTransition.CONTAINER_OPEN ->
                (fadeIn(tween(ENTRY_MILLIS)) + scaleIn(tween(ENTRY_MILLIS), 0.92f)) togetherWith fadeOut(tween(ENTRY_MILLIS))
            NavTransition.CONTAINER_CLOSE ->
                fadeIn(tween(ENTRY_MILLIS)) togetherWith (fadeOut(tween(ENTRY_MILLIS)) + scaleOut(tween(ENTRY_MILLIS), 0.92f))
            NavTransition.RISE_IN -> fadeIn(tween(ENTRY_MILLIS)) togetherWith fadeOut(tween(ENTRY_MILLIS))
        }
    }
}

/**
 * The screen shown while a host is being connected: a spinner and the status line, or why the connect failed with a
 * retry ([primaryAction]); [secondaryAction] cancels. [busy] disables both while the controller is being left.
 */
@Composable
fun ConnectingScreen(
    primaryAction: () -> Unit,
    secondaryAction: () -> Unit,
    modifier: Modifier,
    busy: Boolean,
    hasError: Boolean = false,
    error: String? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (hasError) {
            Text(error ?: stringResource(R.string.main_connection_failure), color = ThemeColors.textPrimary, fontSize = 15.sp)
            Spacer(Modifier.height(16.dp))
            Button(onClick = primaryAction, enabled = !busy) { Text(stringResource(R.string.main_retry)) }
        } else {
            CircularProgressIndicator(Modifier.size(32.dp), color = ThemeColors.accent)
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.main_connecting), color = ThemeColors.textPrimary, fontSize = 15.sp)
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = secondaryAction, enabled = !busy) {
            Text(stringResource(R.string.main_cancel), color = ThemeColors.textSecondary)
        }
    }
}

/** A page that is loading: the [progress] (0..1) as a bar, with the loading line when [showLabel]. */
@Composable
fun LoadingScreen(progress: Float, showLabel: Boolean, modifier: Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = ThemeColors.accent)
        if (showLabel) {
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.main_loading), color = ThemeColors.textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * The controller's header over a host's body: back ([primaryAction]), the host's title and the menu
 * ([secondaryAction]), as [options] allow.
 */
@Composable
internal fun ControllerHeader(
    state: ControllerUiState,
    viewModel: ControllerViewModel,
    options: HeaderOptions,
    primaryAction: () -> Unit,
    secondaryAction: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (options.showBack) TextButton(onClick = primaryAction) { Text(stringResource(R.string.main_back), color = ThemeColors.textPrimary) }
        Text(
            viewModel.controllerHeaderTitle().ifEmpty { state.pendingId.orEmpty() },
            Modifier.weight(1f).padding(horizontal = 8.dp),
            color = ThemeColors.textPrimary,
            fontSize = 16.sp,
            maxLines = 1,
        )
        if (options.showMenu) TextButton(onClick = secondaryAction) { Text(stringResource(R.string.main_more), color = ThemeColors.textPrimary) }
    }
}

/**
 * The controller's body for the live host: the remote screen ([remoteScreenContent]: the host's picture, the
 * connection's status and stats, its dialogs), laid out for the window's folds. Leaving it ([busyAction] marks the
 * controller busy, the session is released and [connectingAction] leaves the controller) goes through the screen's
 * host state. [riseIn] lifts it in with [progress]. [onOpenDevice] opens another host.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ControllerScreenBody(
    state: ControllerUiState,
    media: RemoteMediaState,
    viewModel: ControllerViewModel,
    modifier: Modifier,
    busyAction: () -> Unit = {},
    connectingAction: () -> Unit = {},
    onOpenDevice: (String) -> Unit,
    riseIn: Boolean = false,
    progress: Float = 1f,
) {
    val layer = if (riseIn) Modifier.graphicsLayer { alpha = progress } else Modifier
    val context = LocalContext.current
    val viewState = remember { mutableStateOf(state) }
    if (viewState.value !== state) viewState.value = state
    val stateHolder = rememberUpdatedState(media)
    val windowLayout = remember(context) {
        (context as? Activity)?.let { WindowInfoTracker.getOrCreate(it).windowLayoutInfo(it) } ?: emptyFlow()
    }.collectAsState(null)
    // Until the first frame is drawn the screen is connecting: no status-bar scrim, and touches do not reach the host.
    val connecting = remember { mutableStateOf(!(media.connected && media.decodedFirstFrame)) }
    val busy = rememberUpdatedState(busyAction)
    val leave = rememberUpdatedState(connectingAction)
    // The screen clears the host it was opened for when it is left: the controller closes with it.
    val hostState = remember {
        HostExitState(mutableStateOf(state.liveSessionHostId)) {
            busy.value()
            leave.value()
        }
    }
    val strings = remember { List(6) { mutableStateOf<String?>(null) } }
    val flags = remember { List(5) { mutableStateOf(false) } }
    val resultLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    val hostId = state.liveSessionHostId ?: state.connectionTargetId
    Box(modifier.fillMaxWidth().then(layer).background(ThemeColors.background)) {
        remoteScreenContent(
            viewState, viewModel, windowLayout.value, true, false, connecting, viewModel.activeHostName(), hostState,
            strings[0], strings[1], strings[2], strings[3], state.devices.firstOrNull { it.deviceId == hostId },
            stateHolder, flags[0], flags[1], flags[2], flags[3], "remote", context, resultLauncher, permissionLauncher,
            strings[4], strings[5], flags[4],
        )()
    }
}

/** The remote screen's host state: setting it to null (the screen is left) runs [onCleared]. */
internal class HostExitState(private val state: MutableState<String?>, private val onCleared: () -> Unit) :
    MutableState<String?> by state {
    override var value: String?
        get() = state.value
        set(value) {
            state.value = value
            if (value == null) onCleared()
        }
}

/**
 * One entry page: the main list (home), a host's details, its terminal or its port preview. The detail, terminal
 * and preview pages open for the host in [entryPageState] (the one whose details were opened).
 */
@Suppress("LongParameterList", "UNUSED_PARAMETER")
@Composable
internal fun EntryPageContent(
    page: EntryPage,
    pageTransition: NavTransition,
    skipAnimation: Boolean,
    controllerState: MutableState<ControllerUiState>,
    viewModel: ControllerViewModel,
    terminalDeviceId: MutableState<String?>,
    lastDeviceState: MutableState<*>,
    previewDeviceId: MutableState<String?>,
    openDeviceState: MutableState<*>,
    entryPageState: MutableState<*>,
    localName: String,
    context: Context,
    firstLauncher: ManagedActivityResultLauncher<*, *>,
    secondLauncher: ManagedActivityResultLauncher<*, *>,
    entryDialogState: MutableState<*>,
    entrySheetState: MutableState<*>,
    entryMenuState: MutableState<*>,
) {
    @Suppress("UNCHECKED_CAST")
    val detail = entryPageState as MutableState<DiscoveredDeviceUi?>
    when (page.kind) {
        EntryPageKind.HOME -> HomePage(
            controllerState.value, viewModel, localName, openDeviceState, detail, firstLauncher,
            entryDialogState, entrySheetState, entryMenuState,
        )
        EntryPageKind.DETAIL -> DeviceDetailPage(controllerState.value, viewModel, detail, openDeviceState, terminalDeviceId, previewDeviceId)
        EntryPageKind.TERMINAL -> app.ui.TerminalScreen.TerminalPage(
            viewModel, page.deviceId.orEmpty(), detail.value?.let { it.alias ?: it.displayName } ?: stringResource(R.string.main_terminal),
        ) { terminalDeviceId.value = null }
        EntryPageKind.PREVIEW -> app.ui.RemoteScreens.PreviewPage(
            viewModel, page.deviceId.orEmpty(), detail.value?.let { it.alias ?: it.displayName } ?: stringResource(R.string.main_preview),
        ) { previewDeviceId.value = null }
    }
}

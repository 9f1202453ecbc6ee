@file:JvmName("ControllerScreenKt")
@file:JvmMultifileClass

package app.remote.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import app.session.ConnectionNetworkSnapshot
import app.ui.ThemeColors
import app.ui.statsPanel
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import remote.session.RemoteMediaState
import remote.session.ViewportState

/**
 * The remote screen: the connection's top bar ([ConnectionSettingsRow]) over the host's picture
 * ([RemoteVideoView] of the session's video track) with the stream stats over it, and the host's displays and windows
 * in a panel ([MediaPanelContent]). While a connect is under way or failed the picture's place says so. Back and the
 * bar's disconnect close the panel first (ControllerAction4); with no live session they leave at once, else they ask
 * whether to disconnect. Leaving drops the connect, or releases the session, through
 * [ControllerViewModel.leaveRemoteSession], and then calls [onExit].
 * [onFirstFrame] hears the first frame drawn and [onViewportChange] each zoom or pan; [inputEnabled] lets touches
 * drive the host's pointer; [statsVisible] shows the stats.
 */
@Composable
internal fun MediaControllerPanel(
    uiState: ControllerUiState,
    mediaState: RemoteMediaState,
    viewModel: ControllerViewModel,
    modifier: Modifier = Modifier,
    onExit: () -> Unit = {},
    onFirstFrame: () -> Unit = {},
    onViewportChange: (ViewportState) -> Unit = {},
    inputEnabled: Boolean = true,
    statsVisible: Boolean = true,
) {
    val configuration = LocalConfiguration.current
    val landscape = configuration.screenWidthDp > configuration.screenHeightDp
    val layoutMode = when {
        configuration.screenWidthDp >= 600 && configuration.screenHeightDp >= 600 -> LayoutMode.EXPANDED_FOLD
        landscape -> LayoutMode.PHONE_LANDSCAPE
        else -> LayoutMode.PHONE_PORTRAIT
    }
    val layout = RemoteControlLayoutPolicy(
        layoutMode,
        if (layoutMode == LayoutMode.PHONE_LANDSCAPE) 34 else 44,
        layoutMode != LayoutMode.EXPANDED_FOLD,
        if (layoutMode == LayoutMode.PHONE_LANDSCAPE) 16 else 12,
    )
    RemoteSessionBody(
        uiState, mediaState, viewModel, layout, modifier.systemBarsPadding(), onExit, onFirstFrame, onViewportChange,
        inputEnabled, statsVisible,
    )
}

/**
 * The remote screen's body laid out by [layout] (MediaControllerPanel, and RemoteScreenContent's session carrier):
 * what MediaControllerPanel describes, inside [modifier].
 */
@Composable
internal fun RemoteSessionBody(
    uiState: ControllerUiState,
    mediaState: RemoteMediaState,
    viewModel: ControllerViewModel,
    layout: RemoteControlLayoutPolicy,
    modifier: Modifier,
    onExit: () -> Unit,
    onFirstFrame: () -> Unit,
    onViewportChange: (ViewportState) -> Unit,
    inputEnabled: Boolean,
    statsVisible: Boolean,
) {
    val sourcesOpen = remember { mutableStateOf(false) }
    val panelMode = remember { mutableStateOf(PanelMode.NONE) }
    val previousPanelMode = remember { mutableStateOf(PanelMode.NONE) }
    val showExitDialog = remember { mutableStateOf(false) }
    val toolsOpen = remember { mutableStateOf(false) }
    val terminalOpen = remember { mutableStateOf(false) }
    val imageActions = RemoteImageActions(sourcesOpen.value, uiState.remoteSourcesLoading, {}, { sourcesOpen.value = false })
    val sessionActive = uiState.liveSessionHostId != null
    // Leaving drops the connect or releases the session, then the caller hears of it.
    val leave = {
        viewModel.leaveRemoteSession()
        onExit()
    }
    val onBack = ControllerAction4(
        imageActions, LocalFocusManager.current, sessionActive, mediaState, uiState, leave, viewModel,
        panelMode, previousPanelMode, showExitDialog,
    )
    BackHandler { onBack.invoke() }

    val stats = remember { mutableStateOf<ConnectionNetworkSnapshot?>(null) }
    val connectedAt = remember { mutableStateOf<Long?>(null) }
    val statsShown = remember { mutableStateOf(false) }
    LaunchedEffect(viewModel, mediaState.connected) {
        updateStates(stats, connectedAt, statsShown, viewModel::remoteStatsSnapshot, 1_000L)
    }
    val viewport = remember { mutableStateOf(ViewportState()) }
    val rendererHolder = remember { RendererHolder() }

    Column(modifier.fillMaxSize().background(Color.Black)) {
        ConnectionSettingsRow(uiState, viewModel, layout, { onBack.invoke() }, { sourcesOpen.value = true })
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val track = mediaState.videoTrack
            if (track != null && sessionActive) {
                RemoteVideoView(
                    track, viewModel, rendererHolder, viewport.value,
                    { viewport.value = it; onViewportChange(it) }, { _, _ -> }, Modifier.fillMaxSize(),
                    inputEnabled, null, null, null, onFirstFrame, null, {},
                )
            } else {
                // No picture yet: the connect step's text, or why it failed.
                val text = when {
                    uiState.connectionFailed -> null
                    sessionActive -> stringResource(R.string.remote_screen_waiting_video)
                    else -> uiState.connectionStatusText.takeIf { it.isNotEmpty() }
                }
                if (text != null) {
                    Text(text, Modifier.align(Alignment.Center), color = ThemeColors.textSecondary, fontSize = 14.sp)
                }
            }
            if (statsVisible && statsShown.value) {
                statsPanel(stats.value, Modifier.align(Alignment.TopStart).padding(8.dp))
            }
            MediaPanelContent(
                uiState.remoteSources, viewModel, 8f, layout.compactComposer, imageActions, 180L, 16f, emptyList(),
                stringResource(R.string.remote_screen_sources),
                { source -> viewModel.viewModelScope.launch { viewModel.selectCaptureSource(source) } },
                imageActions.dismiss, {}, {},
            )
            // The tools (clipboard, screenshot, files, TV, quality) over the picture, opened from its corner.
            if (sessionActive && !toolsOpen.value) {
                SelectorButton(stringResource(R.string.h22_tools), { toolsOpen.value = true }, modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp))
            }
            RemoteToolsDrawer(uiState, viewModel, rendererHolder, toolsOpen.value && sessionActive, { terminalOpen.value = true }) { toolsOpen.value = false }
            // The host's terminal, opened from the tools, over the picture until its back.
            val hostId = uiState.liveSessionHostId
            if (terminalOpen.value && hostId != null) {
                BackHandler { terminalOpen.value = false }
                app.ui.TerminalScreen.TerminalPage(viewModel, hostId, viewModel.activeHostName() ?: hostId) { terminalOpen.value = false }
            }
        }
        if (!terminalOpen.value) RemoteInputBar(uiState, viewModel, sessionActive && inputEnabled)
    }

    if (showExitDialog.value) {
        AlertDialog(
            onDismissRequest = { showExitDialog.value = false },
            title = { Text(stringResource(R.string.remote_screen_exit_title)) },
            text = { Text(stringResource(R.string.remote_screen_exit_body)) },
            confirmButton = {
                TextButton(onClick = {
                    showExitDialog.value = false
                    leave()
                }) { Text(stringResource(R.string.remote_screen_disconnect)) }
            },
            dismissButton = {
                TextButton(onClick = { showExitDialog.value = false }) { Text(stringResource(R.string.remote_screen_content_0571)) }
            },
        )
    }
    // Another device took the computer over: the notice's cancel clears the screen's host, which leaves the screen.
    val takenOverHost = remember { mutableStateOf<String?>("") }
    RemoteTakenOverDialog(rememberUpdatedState(uiState), viewModel, takenOverHost)
    LaunchedEffect(takenOverHost.value) { if (takenOverHost.value == null) { takenOverHost.value = ""; leave() } }
}

/**
 * The panel of the host's displays and windows over the picture, shown while [imageActions] is enabled (fading in and
 * out over [durationMillis]): [title] with a close ([onDismiss]), each of [items] a button that picks it
 * ([onSelect]; the session's active source is marked), [spacing] dp apart, and [actions] as further buttons
 * ([onChange] gets the one pressed). While the list loads ([RemoteImageActions.busy]) or is empty, [onRetry] asks
 * again. [compact] tightens the padding; [insetDp] keeps it off the bottom edge.
 */
@Composable
fun MediaPanelContent(
    items: List<RemoteCaptureSource>,
    controller: ControllerViewModel,
    spacing: Float,
    compact: Boolean,
    imageActions: RemoteImageActions,
    durationMillis: Long,
    insetDp: Float,
    actions: List<String>,
    title: String,
    onSelect: (RemoteCaptureSource) -> Unit,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onChange: (String) -> Unit,
) {
    AnimatedVisibility(
        imageActions.enabled,
        enter = fadeIn(tween(durationMillis.toInt())),
        exit = fadeOut(tween(durationMillis.toInt())),
    ) {
        val activeId = controller.uiState.value.activeRemoteSourceId
        Column(
            Modifier.fillMaxSize()
                .background(ThemeColors.Overlay)
                .padding(start = 16.dp, end = 16.dp, top = if (compact) 8.dp else 16.dp, bottom = insetDp.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(spacing.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = ThemeColors.textPrimary, fontSize = 16.sp)
                SelectorButton(stringResource(R.string.remote_screen_content_0571), onDismiss)
            }
            if (items.isEmpty() || imageActions.busy) {
                SelectorButton(stringResource(R.string.app_bar_components_00e8), onRetry, enabled = !imageActions.busy)
            }
            items.forEach { source ->
                SelectorButton(source.name.ifEmpty { source.id }, { onSelect(source) }, selected = source.id == activeId)
            }
            actions.forEach { action -> SelectorButton(action, { onChange(action) }) }
        }
    }
}

/**
 * The remote screen's stats poll: every [intervalMs] while it runs, [stats] gets what [read] returns (the session's
 * stream stats, which StatsPollingCoroutine's poll or the kernel's stats loop keep), with the time since the media
 * connected ([connectedAt], set at the first stats) as its duration when the stats have none; [shown] says whether
 * there are stats to show.
 */
suspend fun updateStates(
    stats: MutableState<ConnectionNetworkSnapshot?>,
    connectedAt: MutableState<Long?>,
    shown: MutableState<Boolean>,
    read: () -> ConnectionNetworkSnapshot?,
    intervalMs: Long,
) {
    while (true) {
        val now = SystemClock.elapsedRealtime()
        val snapshot = read()
        if (snapshot == null) {
            connectedAt.value = null
        } else if (connectedAt.value == null) {
            connectedAt.value = now
        }
        val since = connectedAt.value
        stats.value = if (snapshot != null && snapshot.elapsedMs == 0L && since != null) {
            snapshot.copy(elapsedMs = now - since)
        } else {
            snapshot
        }
        shown.value = snapshot != null
        delay(intervalMs)
    }
}

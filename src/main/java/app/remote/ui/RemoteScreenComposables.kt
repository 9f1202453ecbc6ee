@file:JvmName("RemoteScreenComposables")
@file:JvmMultifileClass

package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.task.IndexedRunnable
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import kotlin.jvm.internal.Ref
import org.webrtc.VideoTrack
import remote.session.SurfaceBufferSize
import remote.session.ViewportRect
import remote.session.ViewportState

/**
 * The host's picture: the frames of [track] drawn by the app's renderer, a [FrameRenderView] that [renderer]
 * holds (one is made, and released when the view leaves, when none is handed in). The frames reach it through a
 * [VideoFrameSink] that holds them back until the surface has the size they need: on the LAN path the sink goes on
 * the track at once; on the kernel path it goes on when the view's surface exists ([VideoSurfaceCallback]). The view
 * is laid out by [RemoteBoxContent] at [fixedViewport], or fitted into the box and moved to [targetViewport] at the
 * zoom of [viewport]; [rendererHolder] holds it for screenshots. With [inputEnabled], touches drive the host's
 * pointer ([TouchpadListener]) and pinches change the zoom through [onViewportChange]. [onResolution] hears each new
 * frame size, [onFirstFrame] the first frame drawn, [onViewportChanged] a moved viewport; [bufferSize] is the
 * surface size asked for first (width to height; the box's size when null).
 */
@Composable
fun RemoteVideoView(
    track: VideoTrack,
    viewModel: ControllerViewModel,
    rendererHolder: RendererHolder,
    viewport: ViewportState,
    onViewportChange: (ViewportState) -> Unit,
    onResolution: (Int, Int) -> Unit,
    modifier: Modifier,
    inputEnabled: Boolean,
    fixedViewport: ViewportRect?,
    targetViewport: ViewportRect?,
    renderer: VideoTrackRenderer?,
    onFirstFrame: () -> Unit,
    bufferSize: Pair<Int, Int>?,
    onViewportChanged: () -> Unit,
) {
    val context = LocalContext.current
    // A renderer made here belongs to this view: it is released when the view leaves or the track changes.
    val ownRenderer = if (renderer == null) remember(track) { VideoTrackRenderer(context, track) } else null
    if (ownRenderer != null) {
        DisposableEffect(ownRenderer) { DisposableAction(0, ownRenderer) }
    }
    val videoRenderer = renderer ?: ownRenderer!!
    val view = remember(videoRenderer) { videoRenderer.renderer as FrameRenderView }
    val handle = remember(view) { SurfaceHandle().also { it.view = view } }

    val onResolutionState = rememberUpdatedState(onResolution)
    val onFirstFrameState = rememberUpdatedState(onFirstFrame)
    val onViewportChangeState = rememberUpdatedState(onViewportChange)
    val surfaceSize = remember { mutableStateOf(SurfaceBufferSize(bufferSize?.first ?: 0, bufferSize?.second ?: 0)) }
    val sink = remember(view) {
        VideoFrameSink(
            view,
            surfaceSize.value,
            { size -> surfaceSize.value = size },
            { task, delayMs -> view.postDelayed({ task() }, delayMs) },
            { width, height -> onResolutionState.value(width, height) },
        )
    }

    // The first frame drawn is reported once per view; the listener goes with the view.
    DisposableEffect(view) {
        view.firstFrameListener = { view.post { onFirstFrameState.value() } }
        onDispose { view.firstFrameListener = null }
    }
    // The surface's size becomes the sink's target size; the held frame is released with the view.
    DisposableEffect(view, sink) { UiCallbackDispatcher(view, 9, sink)(this) as DisposableEffectResult }
    // Screenshots read the renderer of the view on screen.
    DisposableEffect(rendererHolder, view) { UiCallbackDispatcher(rendererHolder, 10, view)(this) as DisposableEffectResult }
    DisposableEffect(track, sink) {
        // A kernel session hands frames to the view once it has a surface; the LAN session's track takes the sink now.
        val isSurface = viewModel.peerClient.connection != null
        val started = Ref.BooleanRef()
        val surfaceCallback = VideoSurfaceCallback(started, viewModel, track, sink)
        val pending = IndexedRunnable(view, 19, surfaceCallback)
        if (isSurface) {
            view.holder.addCallback(surfaceCallback)
            view.post(pending)
        } else {
            track.addSink(sink)
        }
        VideoSinkDisposer(isSurface, view, pending, surfaceCallback, viewModel, sink, track)
    }

    val viewportState = remember { mutableStateOf(viewport) }
    SideEffect { viewportState.value = viewport }
    val touchpad = remember(sink, viewModel) {
        TouchpadListener(sink, viewModel, context, { viewportState.value }, { onViewportChangeState.value(it) })
    }
    // The view fits the picture, and takes touches only while input is enabled.
    SideEffect { WindowRendererEffect(1, null, touchpad, inputEnabled).invoke(view) }

    val insetState = remember { mutableIntStateOf(0) }
    val rotationState = remember { mutableIntStateOf(0) }
    val onViewportChangedState = rememberUpdatedState(onViewportChanged)
    BoxWithConstraints(modifier) {
        // Until a frame or the caller gives the size, the view takes the whole box, so that its surface exists.
        val buffer = surfaceSize.value.takeIf { it.width > 0 && it.height > 0 }
            ?: SurfaceBufferSize(constraints.maxWidth, constraints.maxHeight)
        RemoteBoxContent(
            fixedViewport, buffer, {}, sink, viewModel, context, handle, targetViewport,
            { onViewportChangedState.value() }, viewportState, inputEnabled, insetState, rotationState,
        ).Content(this)
    }
}

/**
 * A pill button of the remote screen's bars: [label] runs [action] when [enabled]; [selected] outlines it in the
 * accent colour. [minHeight] is its least height in dp (a guess: the Float the callers pass).
 */
@Composable
fun SelectorButton(
    label: String,
    action: () -> Unit,
    enabled: Boolean = true,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    minHeight: Float = 32f,
) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier
            .heightIn(min = minHeight.dp)
            .border(1.dp, if (selected) ThemeColors.accent else ThemeColors.outline, shape)
            .background(if (selected) ThemeColors.accent.copy(alpha = 0.16f) else Color.Transparent, shape)
            .clickable(enabled = enabled, onClick = action)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (enabled) ThemeColors.textPrimary else ThemeColors.textSecondary,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}

/**
 * The remote screen's top bar: the host's name over the connection's status line (the connect step's text, then
 * the route once connected, or why the connect failed), with [onClose] (disconnect) and, when the connect failed,
 * a reconnect. Its height and side gutters follow [layout]; [onSources] opens the host's displays and windows.
 */
@Composable
internal fun ConnectionSettingsRow(
    state: ControllerUiState,
    viewModel: ControllerViewModel,
    layout: RemoteControlLayoutPolicy,
    onClose: () -> Unit,
    onSources: () -> Unit,
) {
    val hostId = state.liveSessionHostId ?: state.connectionTargetId
    val hostName = viewModel.activeHostName()
        ?: state.devices.firstOrNull { it.deviceId == hostId }?.let { it.alias ?: it.displayName }
        ?: hostId.orEmpty()
    val route = when (state.liveSessionTransport) {
        "lan" -> stringResource(R.string.r2_status_direct_lan)
        "public" -> stringResource(R.string.account_plan_comparison_relay)
        else -> null
    }
    val status = listOfNotNull(state.connectionStatusText.takeIf { it.isNotEmpty() }, route).joinToString(" · ")
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = layout.minimumControlHeightDp.dp)
            .padding(horizontal = layout.horizontalGestureGutterDp.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(hostName, color = ThemeColors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (status.isNotEmpty()) {
                Text(
                    status,
                    color = if (state.connectionFailed) ThemeColors.Error else ThemeColors.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 2,
                )
            }
        }
        if (state.connectionFailed) {
            SelectorButton(stringResource(R.string.remote_screen_content_00fb), viewModel::retryRemoteConnectionRecovery)
        } else if (state.liveSessionHostId != null && state.remoteSources.size > 1) {
            SelectorButton(stringResource(R.string.remote_screen_sources), onSources)
        }
        SelectorButton(stringResource(R.string.remote_screen_disconnect), onClose, enabled = !state.disconnecting)
    }
}

package app.remote.ui

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.lifecycle.viewModelScope
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import app.device.FrameRateTarget
import app.device.LinkState
import app.session.LogLevel
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import kotlinx.coroutines.launch

/**
 * The remote screen's tools, over the picture while [visible]: copy a screenshot of the host's picture
 * ([rendererHolder]'s view, through [ScreenshotCopyListener]) or a picked image ([AttachmentPanel]) to the host's
 * clipboard, send a picked file to the host's shared folder and list it, the first commit's section group
 * ([RemoteDrawerSectionGroupContent]: the display row, showing on a TV through [rememberTvDisplayAction], the desktop
 * sound switch), switch to another of the host's displays ([RemoteDrawerTrackSection]), the picture
 * quality held to the plan ([RemoteDrawerContent]'s option rows) and the
 * remote settings with the plan's frame rates ([RemoteSettingsRows]), the host's terminal ([onTerminal]) and power
 * menu ([RemotePowerMenu]). [onDismiss] closes it.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun RemoteToolsDrawer(
    state: ControllerUiState,
    viewModel: ControllerViewModel,
    rendererHolder: RendererHolder,
    visible: Boolean,
    onTerminal: () -> Unit = {},
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status by viewModel.hostToolsStatus.collectAsState()
    val directory by viewModel.hostDirectory.collectAsState()
    val tier by viewModel.videoTier.collectAsState()
    val noPicture = stringResource(R.string.h22_no_picture)
    val pickImage = remember { mutableIntStateOf(0) }
    val planPage = remember { mutableStateOf<Any?>(false) }
    val morePage = remember { mutableStateOf<Any?>(false) }
    val preset = remember { mutableStateOf<DevicePreset?>(null) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val name = uri.lastPathSegment?.substringAfterLast('/')?.ifBlank { null } ?: "file"
            val bytes = runCatching { context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }.getOrNull()
            if (bytes == null) viewModel.hostToolsStatus.value = "文件读取失败" else viewModel.sendFileToHost(name, bytes)
        }
    }
    val live = state.liveSessionHostId != null
    val tvAction = rememberTvDisplayAction(viewModel, state.liveSessionHostId.orEmpty(), visible && live, live)
    // Each opening reads the plan again, so the quality and frame rates follow the account's plan.
    LaunchedEffect(visible) { if (visible) viewModel.refreshSessionPlan() }
    AnimatedVisibility(visible) {
        Column(
            Modifier.fillMaxSize().background(ThemeColors.Overlay).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                val title = stringResource(R.string.h22_tools_title)
                Text(title, Modifier.weight(1f), color = ThemeColors.textPrimary, fontSize = 16.sp)
                SelectorButton(stringResource(R.string.remote_screen_content_0571), onDismiss)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SelectorButton(stringResource(R.string.h22_screenshot_copy), {
                    val view = rendererHolder.renderer
                    if (view == null || view.width <= 0 || view.height <= 0) {
                        viewModel.hostToolsStatus.value = noPicture
                    } else {
                        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        val copied: (Bitmap?) -> Unit = { shot ->
                            if (shot == null) viewModel.hostToolsStatus.value = noPicture
                            else scope.launch { viewModel.copyScreenshotToHost(shot) }
                        }
                        val listener = ScreenshotCopyListener(rendererHolder, view, copied, bitmap)
                        PixelCopy.request(view, bitmap, listener, Handler(Looper.getMainLooper()))
                    }
                }, enabled = live)
                SelectorButton(stringResource(R.string.h22_image_clipboard), { pickImage.intValue++ }, enabled = live)
                SelectorButton(stringResource(R.string.h22_send_file), { filePicker.launch(arrayOf("*/*")) }, enabled = live)
                SelectorButton(
                    stringResource(R.string.h22_host_files), { scope.launch { viewModel.loadHostDirectory() } }, enabled = live,
                )
                SelectorButton(stringResource(R.string.main_terminal), onTerminal, enabled = live)
            }
            // The first commit's section group: the display row (a tap moves the picture to the host's next display;
            // guess), then the TV entry ([tvAction], shown once the host lists its TVs) and the desktop sound switch.
            val screens = state.remoteSources.filter { it.sourceKind == "screen" }
            val sound = (viewModel.activeConnection?.media ?: viewModel.kernelSoundMedia())?.phaseState?.collectAsState()?.value
            RemoteDrawerSectionGroupContent(
                screens.map { FrameRateTarget(it.id == state.activeRemoteSourceId, it.id == "screen:primary") }
                    .takeIf { live && it.isNotEmpty() },
                DrawerSectionConfig(listOf(DrawerSection.FRAME_RATE, DrawerSection.TV_AND_SOUND)),
                {
                    val shown = screens.indexOfFirst { it.id == state.activeRemoteSourceId }
                    val next = screens.getOrNull((shown + 1) % screens.size.coerceAtLeast(1))
                    if (next != null && next.id != state.activeRemoteSourceId) {
                        viewModel.viewModelScope.launch { viewModel.selectCaptureSource(next) }
                    }
                },
                null, false, {}, null, false, false, null, {}, false, 0, state.preferences, preset, null, {}, null, "",
                tvAction, state.remoteSoundEnabled, { viewModel.setRemoteSoundEnabled(it == 1) },
                when {
                    !state.remoteSoundEnabled || sound == null -> LinkState.OFF
                    sound == LogLevel.ON -> LinkState.ON
                    sound == LogLevel.UNAVAILABLE -> LinkState.FAILED
                    else -> LinkState.SWITCHING
                },
                state.preferences.autoShowRemoteKeyboard, { viewModel.setAutoShowRemoteKeyboard(it == 1) }, {},
            ).Content(this)
            RemotePowerMenu(state, viewModel)
            status?.let { Text(it, color = ThemeColors.textSecondary, fontSize = 13.sp) }
            directory?.let { listing ->
                Text(listing.rootName + " / " + listing.path, color = ThemeColors.textPrimary, fontSize = 14.sp)
                listing.entries.forEach { entry ->
                    val size = entry.size?.let { "  ($it B)" } ?: ""
                    Text(entry.name + size, color = ThemeColors.textSecondary, fontSize = 13.sp)
                }
            }
            // The host's displays and windows; picking one switches the picture to it.
            RemoteDrawerTrackSection(
                stringResource(R.string.remote_screen_sources), Icons.Default.Menu,
                state.remoteSources.map { RemoteMediaOption(it, LiteralText(it.name.ifEmpty { it.id }), true, null) },
                state.remoteSources.firstOrNull { it.id == state.activeRemoteSourceId },
                { option ->
                    viewModel.viewModelScope.launch { viewModel.selectCaptureSource(option.value as RemoteCaptureSource) }
                },
                live && !state.remoteSourcesLoading,
            )
            Text(stringResource(R.string.h22_quality), color = ThemeColors.textPrimary, fontSize = 15.sp)
            Row(Modifier.fillMaxWidth()) {
                val plan = viewModel.mediaPlanLimits()
                RemoteDrawerContent(plan, tier, null, live, true) { viewModel.selectMediaTier(it) }.Content(this)
            }
            RemoteSettingsRows(state, viewModel, context.resources, planPage, morePage)
        }
    }
    // The picked image's sheet stands over the tools.
    AttachmentPanel(state, viewModel, Modifier.fillMaxWidth(), pickImage.intValue)
}

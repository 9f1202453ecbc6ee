package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.remote.media.CustomMediaActions
import app.remote.model.AppInfo
import app.remote.model.DisplayInfo
import app.remote.model.StreamConfig
import app.remote.model.SyncState
import app.remote.model.UpdateState
import app.remote.session.SessionInfo
import app.session.StatusMapper
import app.ui.ThemeColors

// The remote drawer's parts, as StreamScreenContent calls them. Their look is a plain guess: the first commit holds
// only the drawer's frame and the calls.

/** The drawer's status: the stream [state] ("idle", "connecting", "live" …), a [reason] code and the raw [message]. */
data class StreamStatus(val state: String, val reason: String? = null, val message: String? = null)

/** The custom media preset: resolution height (null = the host's), bitrate in kbps (null = automatic), fit to screen. */
data class MediaPreset(val resolution: Int? = null, val bitrateKbps: Int? = null, val fitScreen: Boolean = true)

internal val DrawerBackground: Color = ThemeColors.sheetBackground
internal val ContentPadding: Dp = 16.dp

/** The text of a string resource. */
@Composable
internal fun textResource(text: TextRes): String = text.labelAt()

/** The mapped text of a stream status reason (StatusMapper's notices); null for no or an unknown reason. */
@Composable
internal fun statusMessage(reason: String?): String? =
    app.session.Notice.values().firstOrNull { it.wireName == reason }
        ?.let { StatusMapper.statusMessage(it) }?.labelAt()

/** The status popup's lines: the state, the message when there is one, and whether the user may control the host. */
internal fun statusLines(permissions: Set<String>, state: String, message: String?, viewOnly: Boolean): List<String> =
    listOfNotNull(state, message, if (StatusMapper.hasControlPermission(permissions, viewOnly)) "input.control" else null)

@Composable
internal fun DrawerHeader(page: ScreenPage, title: String, showBack: Boolean, loading: Boolean, onBack: () -> Unit, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (showBack || page != ScreenPage.MAIN) DrawerGlyph("\u2190", onBack)
        Text(title, Modifier.weight(1f).padding(horizontal = 8.dp), color = ThemeColors.textPrimary, fontSize = 17.sp, maxLines = 1)
        if (loading) CircularProgressIndicator(Modifier.width(18.dp), strokeWidth = 2.dp)
        DrawerGlyph("\u2715", onClose)
    }
}

@Composable
private fun DrawerGlyph(glyph: String, onClick: () -> Unit) {
    Text(glyph, Modifier.clickable(role = Role.Button, onClick = onClick).padding(10.dp), color = ThemeColors.textPrimary, fontSize = 18.sp)
}

/** The stream's state with its message; tapping it runs [onClick]. */
@Composable
internal fun StatusCard(status: StreamStatus, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(ContentPadding)
            .background(ThemeColors.cardBackground, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        Text(status.state, color = ThemeColors.textPrimary, fontSize = 15.sp)
        (statusMessage(status.reason) ?: status.message)?.let { Text(it, color = ThemeColors.mutedText, fontSize = 13.sp) }
    }
}

@Composable
internal fun InfoText(text: String) {
    Text(text, Modifier.padding(ContentPadding), color = ThemeColors.mutedText, fontSize = 14.sp)
}

/** A drawer row; [checked] marks the active choice, [highlighted] rows take the accent colour. */
@Composable
internal fun DrawerItem(text: String, checked: Boolean = false, highlighted: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = ContentPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val color = when {
            !enabled -> ThemeColors.mutedText
            highlighted -> ThemeColors.highlight
            else -> ThemeColors.textPrimary
        }
        Text(text, Modifier.weight(1f), color = color, fontSize = 15.sp)
        if (checked) Text("\u2713", color = ThemeColors.highlight, fontSize = 15.sp)
    }
}

@Composable
internal fun SectionDivider() {
    HorizontalDivider(Modifier.padding(vertical = 6.dp), color = DividerColor)
}

@Composable
internal fun ToggleRow(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = ContentPadding), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = ThemeColors.textPrimary, fontSize = 15.sp)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** The sync toggle; while on, the host's sync state shows below it (StatusMapper's message for it). */
@Composable
internal fun SyncSettings(enabled: Boolean, state: SyncState, onChange: (Boolean) -> Unit) {
    ToggleRow(StatusMapper.defaultMessage.labelAt(), enabled, onChange)
    if (enabled) StatusMapper.statusMessage(state)?.let { InfoText(it.labelAt()) }
}

/** The update card: the new version and one action (0 = update now). */
@Composable
internal fun UpdateCard(update: UpdateState, enabled: Boolean, onAction: (Int) -> Unit) {
    DrawerItem(text = update.versionName ?: "", highlighted = true, enabled = enabled, onClick = { onAction(0) })
}

@Composable
internal fun AppInfoRow(info: AppInfo, compact: Boolean, onClick: (() -> Unit)?) {
    Text(
        "${info.name} ${info.versionName}",
        Modifier.padding(if (compact) 8.dp else ContentPadding).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        color = ThemeColors.mutedText,
        fontSize = 12.sp,
    )
}

/** The pinned footer: a notice about the session, dismissed by [onDismiss], while there is one. */
@Composable
internal fun DrawerFooter(hasNotice: Boolean, onDismiss: () -> Unit) {
    if (hasNotice) DrawerItem(text = StatusMapper.activeMessage.labelAt(), onClick = onDismiss)
}

/**
 * The media page: the quality line, the fps, quality, resolution and bitrate choices of [config], the custom preset's
 * fit-to-screen toggle, and a row to the display page when the host has several displays.
 */
@Composable
internal fun MediaSettings(
    onRefresh: () -> Unit, title: String, enabled: Boolean, showBadge: Boolean, maxItems: Int, showHeader: Boolean,
    showFooter: Boolean, quality: UiText, onFpsSelect: (Int) -> Unit, onQualitySelect: (Int) -> Unit,
    onBitrateSelect: (Int) -> Unit, onResolutionSelect: () -> Unit, customLabel: String, customHint: UiText,
    onCustomChange: (Int) -> Unit, hasCustom: Boolean, config: StreamConfig, onItemClick: (Int) -> Unit,
    session: SessionInfo, displayIndex: Int?, autoFit: Boolean, custom: CustomMediaActions,
    displays: List<DisplayInfo>?, onNavigate: (ScreenPage) -> Unit,
) {
    if (showHeader) DrawerItem(text = title, onClick = onRefresh)
    if (showBadge) InfoText("${session.hostName} · ${quality.labelAt()}")
    config.fps.filterIsInstance<RemoteMediaOption>().take(maxItems).forEach {
        DrawerItem(it.label.labelAt(), it.value == config.fpsSelected, enabled = enabled && it.enabled) { onFpsSelect(it.value as Int) }
    }
    SectionDivider()
    config.quality.filterIsInstance<RemoteMediaOption>().forEachIndexed { i, it ->
        DrawerItem(it.label.labelAt(), it.value == config.qualitySelected, enabled = enabled && it.enabled) { onQualitySelect(i) }
    }
    config.resolutions.filterIsInstance<RemoteMediaOption>().forEachIndexed { i, it ->
        DrawerItem(it.label.labelAt(), it.value == config.resolutionSelected, enabled = enabled && it.enabled) { onItemClick(i) }
    }
    config.custom.filterIsInstance<RemoteMediaOption>().forEach {
        DrawerItem(it.label.labelAt(), it.value == config.customSelected, enabled = enabled && it.enabled) { onBitrateSelect(it.value as Int) }
    }
    if (hasCustom) {
        DrawerItem(customLabel, custom.preset.resolution != null, enabled = enabled, onClick = onResolutionSelect)
        custom.preset.resolution?.let { height -> DrawerItem("${height}p", true, enabled = enabled) { onCustomChange(height) } }
        ToggleRow(customHint.labelAt(), autoFit, custom.onFitScreen)
    }
    if (showFooter) config.traffic?.let { InfoText(it.labelAt()) }
    if (displays != null) {
        DrawerItem(text = displays.getOrNull(displayIndex ?: 0)?.id ?: "", onClick = { onNavigate(ScreenPage.SETTINGS) })
    }
}

/** The status popup beside the drawer at ([x], [y]); tapping a line forwards it as an action. */
@Composable
internal fun StatusPopup(
    loading: Boolean, connected: Boolean, x: Dp, y: Dp, width: Dp, onReset: () -> Unit, lines: List<String>,
    onClose: () -> Unit, onAction: (String) -> Unit,
) {
    if (!connected || lines.isEmpty()) return
    Column(
        Modifier.offset(x, y).width(width).background(ThemeColors.cardBackground, RoundedCornerShape(12.dp)).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (loading) CircularProgressIndicator(Modifier.width(16.dp), strokeWidth = 2.dp)
        lines.forEach { line -> Text(line, Modifier.clickable { onReset(); onAction(line) }, color = ThemeColors.textPrimary, fontSize = 13.sp) }
        Text("\u2715", Modifier.clickable(onClick = onClose), color = ThemeColors.mutedText, fontSize = 13.sp)
    }
}

/** The drawer's edge handle at [x]: horizontal drags move the drawer; a drag ending left of [anchorX] closes it. */
@Composable
internal fun DrawerEdgeHandle(
    x: Dp, anchorX: Dp, onStart: () -> Unit, onDrag: (Float) -> Unit, onClosed: () -> Unit, onOpened: () -> Unit,
) {
    var total = 0f
    val currentX = rememberUpdatedState(x)
    val currentAnchorX = rememberUpdatedState(anchorX)
    Box(
        Modifier.offset(x = x).width(24.dp).fillMaxHeight().pointerInput(Unit) {
            detectHorizontalDragGestures(
                onDragStart = { total = 0f; onStart() },
                onDragEnd = { if (total < 0f && currentX.value < currentAnchorX.value) onClosed() else onOpened() },
            ) { _, delta -> total += delta; onDrag(delta) }
        },
    )
}

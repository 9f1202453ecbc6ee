package app.remote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope

// MainListContent's cards. Guess for all of them: their own layout and labels are not in the tree, so each is its
// plainest form (one card with its text, the callers' callbacks on click); the scan label is a placeholder.

/** The scan entry's label (a guess: no caller gives it). */
private const val SCAN_LABEL = "扫描局域网电脑"

/** The entry that opens the desktop scan (shown while the list is empty and scanning is offered). */
@Composable
fun ScanDesktopCard(onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(16.dp, 8.dp).clickable(onClick = onClick)) {
        Text(SCAN_LABEL, Modifier.padding(16.dp), color = ThemeColors.foregroundLight)
    }
}

/** The empty list's card: the hint text (a long press copies it, with a haptic tick) and the scan switch. */
@Suppress("LongParameterList", "UNUSED_PARAMETER")
@Composable
fun EmptyDevicesCard(
    scanning: Boolean,
    onToggleScan: () -> Unit,
    clipboard: ClipboardManager,
    text: String,
    haptics: HapticFeedback,
    onScan: (() -> Unit)?,
    firstState: MutableIntState,
    secondState: MutableIntState,
    downloadState: MutableState<*>,
) {
    Card(Modifier.fillMaxWidth().padding(16.dp, 8.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(
                text,
                Modifier.clickable {
                    clipboard.setText(AnnotatedString(text))
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                },
                color = ThemeColors.foregroundMuted,
            )
            ScanToggleRow(onToggleScan, scanning)
        }
    }
}

/** The header over the device rows: how many devices there are, and the scan entry when it is offered. */
@Composable
fun DeviceListHeader(devices: ArrayList<DiscoveredDeviceUi>, onScan: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(devices.size.toString(), Modifier.weight(1f), color = ThemeColors.foregroundLight)
        if (onScan != null) TextButton(onClick = onScan) { Text(SCAN_LABEL) }
    }
}

/** One device row: its name (the alias first) and platform; a tap ticks and hands the device on. */
@Suppress("LongParameterList", "UNUSED_PARAMETER")
@Composable
fun DeviceCard(
    device: DiscoveredDeviceUi,
    viewModel: ControllerViewModel,
    haptics: HapticFeedback,
    onDeviceAction: (DiscoveredDeviceUi) -> Unit,
    scope: CoroutineScope,
    deviceState: MutableState<*>,
    firstState: MutableIntState,
) {
    Card(
        Modifier.fillMaxWidth().padding(16.dp, 4.dp).clickable(enabled = !device.busy) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            onDeviceAction(device)
        },
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(device.alias ?: device.displayName, color = ThemeColors.foregroundLight)
            Text(device.platform, color = ThemeColors.foregroundMuted)
        }
    }
}

/** The row that switches the local-network scan on and off. */
@Composable
fun ScanToggleRow(onToggleScan: () -> Unit, scanning: Boolean) {
    Row(Modifier.fillMaxWidth().padding(16.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(SCAN_LABEL, Modifier.weight(1f), color = ThemeColors.foregroundLight)
        Switch(checked = scanning, onCheckedChange = { onToggleScan() })
    }
}

/** The desktop app's download entry. Guess: it shows the download state's value (a link or text) when there is one. */
@Composable
fun DownloadAppCard(downloadState: MutableState<*>) {
    val value = downloadState.value ?: return
    Card(Modifier.fillMaxWidth().padding(16.dp, 8.dp)) {
        Text(value.toString(), Modifier.padding(16.dp), color = ThemeColors.foregroundMuted)
    }
}

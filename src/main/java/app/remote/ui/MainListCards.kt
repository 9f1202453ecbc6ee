package app.remote.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.haptics.ActionHaptics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import kotlinx.coroutines.CoroutineScope

// MainListContent's cards: the scan entry (AccountScreenKt.scanButton), the empty-devices card, the device rows
// (AccountScreenKt.deviceConnectRow), the LAN scan switch and the download entry.

/** The entry that opens the scan (shown while the list is empty and scanning is offered). */
@Composable
fun ScanDesktopCard(onClick: () -> Unit) {
    scanButton(onClick)
}

/**
 * The empty list's card: no host yet, the hint [text] (a long press copies it, with a haptic tick) and the LAN scan
 * switch.
 */
@OptIn(ExperimentalFoundationApi::class)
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
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(ThemeColors.surface, RoundedCornerShape(12.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(R.string.main_empty_devices), color = ThemeColors.textPrimary, fontSize = 15.sp)
        Text(
            text,
            Modifier.combinedClickable(onClick = {}, onLongClick = {
                clipboard.setText(AnnotatedString(text))
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            }),
            color = ThemeColors.textSecondary,
            fontSize = 13.sp,
        )
        ScanToggleRow(onToggleScan, scanning)
    }
}

/** The header over the device rows: how many hosts there are, and the scan entry when it is offered. */
@Composable
fun DeviceListHeader(devices: ArrayList<DiscoveredDeviceUi>, onScan: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.main_devices_header, devices.size), Modifier.weight(1f), color = ThemeColors.textSecondary, fontSize = 13.sp)
        if (onScan != null) TextButton(onClick = onScan) { Text(stringResource(R.string.main_scan), color = ThemeColors.accent) }
    }
}

/**
 * One host row: "连接" goes through ConnectionGate, which ticks (ActionHaptics on the row's view) and hands the host on
 * ([onDeviceAction]) when a route reaches it, refreshes the list first when none does, or refuses it as offline
 * ([firstState] counts the refusals); a tap on the row opens its details (the host goes into [deviceState]). A busy
 * host cannot be connected, and a second tap while the gate refreshes is ignored.
 */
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
    @Suppress("UNCHECKED_CAST")
    val detail = deviceState as MutableState<DiscoveredDeviceUi?>
    val view = LocalView.current
    // The host's pending tap (ConnectionGate's lastMessage): its id while the gate refreshes before deciding.
    val pending = remember { mutableStateOf<String?>(null) }
    val gate = ConnectionGate(device, viewModel, ActionHaptics(view), { _: Any? -> onDeviceAction(device) }, scope, pending, firstState)
    deviceConnectRow(
        device,
        { gate() },
        { detail.value = device },
        !device.busy,
    )
}

/** The row that switches the LAN scan on and off (a tap anywhere on it). */
@Composable
fun ScanToggleRow(onToggleScan: () -> Unit, scanning: Boolean) {
    Row(
        Modifier.fillMaxWidth().toggleable(scanning, role = Role.Switch) { onToggleScan() }.padding(horizontal = 20.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.main_lan_scan), Modifier.weight(1f), color = ThemeColors.textPrimary, fontSize = 14.sp)
        Switch(checked = scanning, onCheckedChange = null)
    }
}

/** The desktop app's download entry. Guess: it shows the download state's value (a link or text) when there is one. */
@Composable
fun DownloadAppCard(downloadState: MutableState<*>) {
    val value = downloadState.value ?: return
    Text(
        value.toString(),
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(ThemeColors.surface, RoundedCornerShape(12.dp)).padding(16.dp),
        color = ThemeColors.textSecondary,
        fontSize = 13.sp,
    )
}

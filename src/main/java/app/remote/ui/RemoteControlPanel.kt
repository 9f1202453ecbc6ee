@file:JvmName("RemoteScreenComposables")
@file:JvmMultifileClass

package app.remote.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.reminder.ReminderOpenNavigation
import com.obdavan.remote.controller.reminder.ReminderOpenNavigationPolicy

/**
 * The main screen (ConnectionRecordsScreenContent kind 1; ActionInvoker kind 1 calls it by this facade): the
 * [message] as a notice, over the entry router (ControllerScreen2.controllerEntryContent), which shows the home page
 * (top bar, menu, main list) or, while a host is being connected or is live, the controller. A host asked to open
 * (the main list's "连接", another host from the controller) is connected and handed to [onEvent] by its id. Back
 * closes the page over the screen, then the menu, a host's page and the controller in turn; on the home page it
 * closes the screen ([onClose]).
 */
@Composable
internal fun RemoteControlPanel(
    state: ControllerUiState,
    message: String?,
    onClose: () -> Unit,
    onEvent: (String) -> Unit,
    viewModel: ControllerViewModel,
) {
    val controllerState = remember { mutableStateOf(state) }
    if (controllerState.value !== state) controllerState.value = state
    val mediaState = viewModel.remoteSession.mediaState.collectAsState()
    val fullScreen = remember { mutableStateOf(false) }
    val connectingDeviceId = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val openDeviceState = remember { mutableStateOf<String?>(null) }
    val lastDeviceState = remember { mutableStateOf<String?>(null) }
    val previewDeviceId = remember { mutableStateOf<String?>(null) }
    val terminalDeviceId = remember { mutableStateOf<String?>(null) }
    val headerPrimaryState = remember { mutableStateOf(false) }
    val headerSecondaryState = remember { mutableStateOf(false) }
    val entryPageState = remember { mutableStateOf<DiscoveredDeviceUi?>(null) }
    val entryDialogState = remember { mutableStateOf(false) }
    val entrySheetState = remember { mutableStateOf(EntrySheet.NONE) }
    val entryMenuState = remember { mutableStateOf<ControllerScreen?>(null) }
    val context = LocalContext.current
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) entrySheetState.value = EntrySheet.SCAN
    }
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // A host asked to open is connected: the controller shows for it until it is left.
    val openDevice = openDeviceState.value
    LaunchedEffect(openDevice) {
        if (openDevice != null) {
            openDeviceState.value = null
            connectingDeviceId.value = openDevice
            lastDeviceState.value = openDevice
            onEvent(openDevice)
            viewModel.startRemoteControl(openDevice)
        }
    }
    val controllerVisible = connectingDeviceId.value != null
    SideEffect { if (!controllerVisible) busy.value = false }

    BackHandler {
        when {
            entrySheetState.value != EntrySheet.NONE -> entrySheetState.value = EntrySheet.NONE
            entryMenuState.value == ControllerScreen.ROOT -> entryMenuState.value = null
            entryMenuState.value != null -> entryMenuState.value = ControllerScreen.ROOT
            controllerVisible -> connectingDeviceId.value = null
            terminalDeviceId.value != null -> terminalDeviceId.value = null
            previewDeviceId.value != null -> previewDeviceId.value = null
            entryPageState.value != null -> entryPageState.value = null
            else -> onClose()
        }
    }
    Box(Modifier.fillMaxSize().background(ThemeColors.background).systemBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            message?.let { bellNotice(LiteralText(it)) }
            // A reminder opened from its notification names its computer (MainActivity.onNewIntent opens later ones).
            LaunchedEffect(viewModel) { viewModel.openPendingReminder() }
            state.reminderOpenNotice?.let { bellNotice(it.text) }
            // The opened reminder brings the main list to its computer (ReminderOpenNavigationPolicy): the pages over the
            // list close, unless a session holds the screen or that computer's own page shows.
            val reminder = state.reminderOpenNotice
            LaunchedEffect(reminder?.revision) {
                val connected = state.liveSessionHostId != null || state.connectionTargetId != null || controllerVisible
                val navigation = reminder?.let {
                    ReminderOpenNavigationPolicy.decide(it.focusDeviceId, connected, false, entryPageState.value?.deviceId)
                }
                if (navigation == ReminderOpenNavigation.FOCUS_LIST) {
                    entryMenuState.value = null
                    entryPageState.value = null
                    entrySheetState.value = EntrySheet.NONE
                    terminalDeviceId.value = null
                    previewDeviceId.value = null
                }
            }
            AnimatedContent(
                targetState = controllerVisible,
                modifier = Modifier.fillMaxWidth().weight(1f),
                label = "controller",
                content = controllerEntryContent(
                    NavTransition.RISE_IN, false, Modifier, fullScreen, null, viewModel, connectingDeviceId, busy,
                    openDeviceState, lastDeviceState, previewDeviceId, false, HeaderOptions(), entryPageState.value,
                    controllerState, mediaState, headerPrimaryState, headerSecondaryState, terminalDeviceId,
                    entryPageState, Build.MODEL.orEmpty(), context, cameraLauncher, notificationLauncher,
                    entryDialogState, entrySheetState, entryMenuState,
                ),
            )
        }
        EntrySheetPage(entrySheetState, state, viewModel)
    }
}

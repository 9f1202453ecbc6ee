package app.remote.ui

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import app.ui.ThemeColors
import app.util2.NavigationItem
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import pin.PinHandler

// The entry pages of the main screen: the home page with its top bar, menu and main list (MainListContent), the menu
// page (ControllerScreenContent2), a host's detail page, and the pages that open over the main screen.

/**
 * The home page: the top bar with its menu (AccountMenu), and the main list. A host's "连接" goes into
 * [openDeviceState] (the panel connects it), a tap on its row into [detail] (its detail page); the scan asks for the
 * camera ([cameraLauncher]) and opens the scan page when granted; feedback and the membership open their pages
 * ([sheetState]); the menu opens in [menuState].
 */
@Suppress("LongParameterList", "UNCHECKED_CAST")
@Composable
internal fun HomePage(
    state: ControllerUiState,
    viewModel: ControllerViewModel,
    localName: String,
    openDeviceState: MutableState<*>,
    detail: MutableState<DiscoveredDeviceUi?>,
    cameraLauncher: ManagedActivityResultLauncher<*, *>,
    menuExpandedState: MutableState<*>,
    sheetState: MutableState<*>,
    menuState: MutableState<*>,
) {
    val menu = menuState as MutableState<ControllerScreen?>
    if (menu.value != null) {
        MenuPage(state, viewModel, menu, sheetState as MutableState<EntrySheet>)
        return
    }
    val expanded = menuExpandedState as MutableState<Boolean>
    val sheet = sheetState as MutableState<EntrySheet>
    val open = openDeviceState as MutableState<String?>
    val clipboard = LocalClipboardManager.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val firstState = remember { mutableIntStateOf(0) }
    // A host's "连接" refused as offline (ConnectionGate counts the refusals in firstState) shows why.
    val context = LocalContext.current
    val refusals = firstState.intValue
    LaunchedEffect(refusals) { if (refusals > 0) Toast.makeText(context, R.string.main_host_offline, Toast.LENGTH_SHORT).show() }
    val secondState = remember { mutableIntStateOf(0) }
    val downloadState = remember { mutableStateOf<String?>(null) }
    val emptyText = stringResource(R.string.main_empty_devices_hint)
    // The promo follows the account's membership; while it loads, the last promo stays.
    val lastPromo = remember { arrayOf(MembershipPromo.HIDDEN) }
    val promo = remember(state) { membershipPromoOf(state, lastPromo[0]).also { lastPromo[0] = it } }
    // Signed in, the membership loads while it is idle (ResetInputCoroutine mode 0), so the promo can follow it.
    val signedIn = state.accountMode == "signed-in"
    LaunchedEffect(signedIn, state.commerce.phase, block = refreshWhenIdleEffect(state, viewModel, signedIn))
    val content = MainListContent(
        promo = promo,
        devices = ArrayList(state.devices),
        onScan = { (cameraLauncher as ManagedActivityResultLauncher<String, Boolean>).launch(Manifest.permission.CAMERA) },
        onFeedback = { sheet.value = EntrySheet.FEEDBACK },
        onViewPlans = { sheet.value = EntrySheet.MEMBERSHIP },
        scanning = state.scanning,
        onToggleScan = viewModel::toggleLanScan,
        emptyHint = clipboard,
        emptyText = emptyText,
        listHost = haptics,
        firstState = firstState,
        secondState = secondState,
        downloadState = downloadState,
        viewModel = viewModel,
        onDeviceAction = { device -> open.value = device.deviceId },
        scope = scope,
        deviceState = detail,
    )
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth()) {
            AccountTopBar(stringResource(R.string.app_name)) { expanded.value = true }
            Box(Modifier.align(androidx.compose.ui.Alignment.TopEnd)) {
                AccountMenu(
                    expanded.value,
                    { expanded.value = false },
                    { menu.value = ControllerScreen.ROOT },
                    { menu.value = ControllerScreen.ACCOUNT },
                    { menu.value = ControllerScreen.SETTINGS },
                )
            }
        }
        val listState = rememberLazyListState()
        // A reminder opened from its notification brings its computer into view on the list, once a notice.
        val reminder = state.reminderOpenNotice
        LaunchedEffect(reminder?.revision) {
            ReminderScrollContinuation(reminder?.focusDeviceId, ArrayList(state.devices), promo, {}, false, listState).run()
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState, content = content)
    }
}

/**
 * The menu page: ControllerScreenContent2's list for the open screen of [menu]; the login devices screen draws its
 * page (LoginDevicesScreen) under the list's header, the settings screen's rows open their pages on the account
 * screen (AccountScreen), and the records screen loads its first page when it opens and shows an opened record
 * (SessionDialog).
 */
@Composable
internal fun MenuPage(
    state: ControllerUiState,
    viewModel: ControllerViewModel,
    menu: MutableState<ControllerScreen?>,
    sheet: MutableState<EntrySheet>,
) {
    val screenState = remember(menu) { MenuScreenState(menu) }
    val resources = LocalContext.current.resources
    val controllerState = remember { mutableStateOf(state) }
    if (controllerState.value !== state) controllerState.value = state
    val hostRecordsState = remember { mutableStateOf<Any?>(null) }
    val filterState = remember { mutableStateOf<Any?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    val selectionState = remember { mutableStateOf<Any?>(null) }
    val pendingState = remember { mutableStateOf<Any?>(null) }
    val detailState = remember { mutableStateOf<Any?>(null) }
    val errorState = remember { mutableStateOf<Any?>(null) }
    val settingsState = remember { mutableStateOf<Any?>(null) }
    val reminderState = remember { mutableStateOf<Any?>(null) }
    val sheetContentState = remember { mutableStateOf<Any?>(null) }
    val uiSettings = remember { UiSettings(mutableStateOf(Screen.ROOT)) }
    val pinHandler = remember { PinHandler() }
    val navigator = remember(menu, sheet) { ControllerNavigator({ sheet.value = it }, { menu.value = null }) }
    val sessionHandler = remember(viewModel, sheet) { SessionHandler({ sheet.value = EntrySheet.SIGN_IN }, viewModel::signOutAccount) }
    val screen = screenState.value
    LaunchedEffect(screen) {
        if (screen == ControllerScreen.RECORDS && !state.connectionRecords.loaded) viewModel.refreshConnectionRecords()
    }
    val content = ControllerScreenContent2(
        extras = null,
        controllerState = state,
        controllerViewModel = viewModel,
        screenState = screenState,
        navigator = navigator,
        sessionHandler = sessionHandler,
        resources = resources,
        onBack = { menu.value = if (screen == ControllerScreen.ROOT) null else ControllerScreen.ROOT },
        hostRecordsState = hostRecordsState,
        filterState = filterState,
        loadingState = loadingState,
        onAction = { viewModel.launchTask() },
        selectionState = selectionState,
        pendingState = pendingState,
        detailState = detailState,
        errorState = errorState,
        settingsState = settingsState,
        reminderState = reminderState,
        uiSettings = uiSettings,
        pinHandler = pinHandler,
        dismissAction = { sheetContentState.value = null },
        sheetState = sheetContentState,
        onOpen = { sheet.value = EntrySheet.MEMBERSHIP },
        accountState = controllerState,
    )
    Column(Modifier.fillMaxSize()) {
        if (screen == ControllerScreen.LOGIN_DEVICES) {
            LazyColumn(Modifier.fillMaxWidth(), content = content)
            Box(Modifier.fillMaxWidth().weight(1f)) { LoginDevicesScreen(state, viewModel); LoginDevicesGate(state, viewModel) }
        } else if (screen == ControllerScreen.SETTINGS && uiSettings.screen.value != Screen.ROOT) {
            // A row of the settings list opens its page on the account screen, which shares the list's page state:
            // the page's back returns to the list.
            AccountScreen(viewModel, { uiSettings.screen.value = Screen.ROOT }, Modifier.weight(1f), uiSettings.screen) {
                sheet.value = EntrySheet.SIGN_IN
            }
        } else {
            LazyColumn(Modifier.fillMaxWidth().weight(1f), content = content)
        }
    }
    state.connectionRecords.detail?.let { record ->
        SessionDialog(record, viewModel::closeConnectionRecord) { menu.value = ControllerScreen.LOGIN_DEVICES }
    }
}

/** The menu's open screen as the menu list writes it: ROOT while the menu is closed, and a write opens that screen. */
private class MenuScreenState(private val menu: MutableState<ControllerScreen?>) : MutableState<ControllerScreen> {
    override var value: ControllerScreen
        get() = menu.value ?: ControllerScreen.ROOT
        set(value) {
            menu.value = value
        }

    override fun component1(): ControllerScreen = value

    override fun component2(): (ControllerScreen) -> Unit = { value = it }
}

/**
 * A host's detail page: its row ("连接" opens it through [openDeviceState]), its pairing by code while it is not
 * paired (HostPairingPage), and its terminal and port preview pages ([terminalDeviceId], [previewDeviceId]); back
 * closes it.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
@Composable
internal fun DeviceDetailPage(
    state: ControllerUiState,
    viewModel: ControllerViewModel,
    detail: MutableState<DiscoveredDeviceUi?>,
    openDeviceState: MutableState<*>,
    terminalDeviceId: MutableState<String?>,
    previewDeviceId: MutableState<String?>,
) {
    // The host as the list shows it now (paired, reachable), else as it was opened.
    val device = detail.value?.let { opened -> state.devices.firstOrNull { it.deviceId == opened.deviceId } ?: opened } ?: return
    val pairing = remember(device.deviceId) { mutableStateOf(false) }
    if (pairing.value) return HostPairingPage(viewModel) { pairing.value = false }
    Column(Modifier.fillMaxSize()) {
        TitleBar(device.alias ?: device.displayName) { detail.value = null }
        deviceConnectRow(device, { (openDeviceState as MutableState<String?>).value = device.deviceId }, {}, !device.busy)
        if (!device.trusted) NavigationItem(stringResource(R.string.main_pair_host), null) { pairing.value = true }
        NavigationItem(stringResource(R.string.main_terminal), null) { terminalDeviceId.value = device.deviceId }
        NavigationItem(stringResource(R.string.main_preview), null) { previewDeviceId.value = device.deviceId }
    }
}

/**
 * A page whose body another part of the app draws (the terminal, the port preview): its title bar, back runs
 * [onBack]. The bodies join here once they are in the build.
 */
@Composable
internal fun DevicePage(title: Int, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(ThemeColors.background)) {
        TitleBar(stringResource(title), onBack)
    }
}

/**
 * A page over the main screen ([sheet]): sign-in (PhoneSignInPage) and scan (QrScanPage), feedback (FeedbackPage),
 * membership (MembershipScreen, its referral code on ReferralScreen); each page's back or done closes it.
 */
@Composable
internal fun EntrySheetPage(sheet: MutableState<EntrySheet>, state: ControllerUiState, viewModel: ControllerViewModel) {
    if (sheet.value == EntrySheet.NONE) return
    val close = { sheet.value = EntrySheet.NONE }
    Box(Modifier.fillMaxSize().background(ThemeColors.background)) {
        when (sheet.value) {
            EntrySheet.NONE -> Unit
            EntrySheet.SIGN_IN -> PhoneSignInPage(state, viewModel, close)
            EntrySheet.SCAN -> app.login.QrScanPage(viewModel, close)
            EntrySheet.FEEDBACK -> FeedbackPage(viewModel, onClose = close)
            EntrySheet.MEMBERSHIP -> {
                // The membership page, or the referral page opened from it (REFERRAL); any other step is the membership.
                val step = remember { mutableStateOf(LoginStep.MEMBERSHIP) }
                val referral = viewModel.tokenStore.uiState.collectAsState()
                // A referral code that can neither be bound nor shown as bound leaves the referral page.
                LaunchedEffect(step.value, referral.value.status, block = referralStepEffect(step, referral))
                if (step.value == LoginStep.REFERRAL) {
                    ReferralScreen(viewModel) { step.value = LoginStep.MEMBERSHIP }
                } else {
                    MembershipScreen(viewModel, close) { step.value = LoginStep.REFERRAL }
                }
            }
        }
    }
}

package app.remote.ui

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import account.ConnectionRecordView
import app.ui.ThemeColors
import app.util2.NavigationItem
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import java.time.ZoneId
import pin.PinHandler

// The names that the menu list (ControllerScreenContent2) calls and the first commit leaves out: its screens, its
// navigator, and the rows of each screen.

/**
 * The menu's screens, in the order ControllerScreenContent2 matches them by ordinal: the root menu, the connection's
 * status, progress and failure, the login devices (drawn below the list's header), the settings, the reminders, the
 * account and the connection records.
 */
enum class ControllerScreen(val title: Int) {
    ROOT(R.string.menu_title),
    CONNECTION(R.string.main_connection_status),
    PROGRESS(R.string.main_connection_progress),
    FAILURE(R.string.main_connection_failure),
    LOGIN_DEVICES(R.string.settings_section_devices),
    SETTINGS(R.string.main_settings),
    REMINDERS(R.string.main_reminders),
    ACCOUNT(R.string.main_account),
    RECORDS(R.string.main_records),
}

/** The pages that open over the main screen rather than in the menu. */
enum class EntrySheet {
    NONE,
    SIGN_IN,
    SCAN,
    FEEDBACK,
    MEMBERSHIP,
}

/** What a connect brought with it: the media's ancestor sources, which the connection screen lists. */
class ConnectExtras(val ancestors: List<String>)

/** The menu's way out: a page over the main screen ([openSheet]), or closing the menu ([close]). */
class ControllerNavigator(val openSheet: (EntrySheet) -> Unit, val close: () -> Unit)

/** Signing in (the sign-in page) and out, as the menu's header offers them. */
class SessionHandler(val signIn: () -> Unit, val signOut: () -> Unit)

/** The settings page's own state: which of its screens (Screen, ROOT first) is open. */
class UiSettings(val screen: MutableState<Any?>)

/** The root menu's header: the app's name, the signed-in account (or why to sign in) and signing in or out. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun BrandHeader(
    navigator: ControllerNavigator,
    state: ControllerUiState,
    sessionHandler: SessionHandler,
    viewModel: ControllerViewModel,
    screenState: MutableState<ControllerScreen>,
) {
    val signedIn = state.accountMode == "signed-in"
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.app_name), color = ThemeColors.textPrimary, fontSize = 20.sp)
        if (signedIn) {
            Text(
                stringResource(R.string.main_signed_in_as, state.accountMaskedPhone ?: state.accountProvider.account?.accountId.orEmpty()),
                color = ThemeColors.textSecondary,
                fontSize = 13.sp,
            )
            OutlinedButton(onClick = sessionHandler.signOut) { Text(stringResource(R.string.main_sign_out), color = ThemeColors.textPrimary) }
        } else {
            Text(stringResource(R.string.main_sign_in_hint), color = ThemeColors.textSecondary, fontSize = 13.sp)
            Button(onClick = sessionHandler.signIn) { Text(stringResource(R.string.settings_action_login)) }
        }
    }
}

/** The root menu's entries; each opens its screen. */
@Composable
fun MainScreenMenu(resources: Resources, screenState: MutableState<ControllerScreen>) {
    Column(Modifier.fillMaxWidth()) {
        for (screen in MENU_ENTRIES) {
            NavigationItem(resources.getString(screen.title), null) { screenState.value = screen }
        }
    }
}

private val MENU_ENTRIES = listOf(
    ControllerScreen.ACCOUNT,
    ControllerScreen.LOGIN_DEVICES,
    ControllerScreen.RECORDS,
    ControllerScreen.SETTINGS,
    ControllerScreen.REMINDERS,
    ControllerScreen.CONNECTION,
)

/** A menu screen's header: back ([onBack]) and the screen's title. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun NavigationHeader(
    resources: Resources,
    onBack: () -> Unit,
    screenState: MutableState<ControllerScreen>,
    hostRecordsState: MutableState<*>,
    filterState: MutableState<*>,
    loadingState: MutableState<*>,
) {
    TitleBar(resources.getString(screenState.value.title), onBack)
}

/** The connection's status: the network, the live host and its transport, and the status line; [onAction] refreshes. */
@Suppress("LongParameterList", "UNUSED_PARAMETER")
@Composable
internal fun ConnectionStatus(
    resources: Resources,
    navigator: ControllerNavigator,
    state: ControllerUiState,
    onAction: () -> Unit,
    viewModel: ControllerViewModel,
    screenState: MutableState<ControllerScreen>,
    selectionState: MutableState<*>,
    pendingState: MutableState<*>,
    detailState: MutableState<*>,
    errorState: MutableState<*>,
) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(resources.getString(R.string.main_network, state.networkStatus.ifEmpty { "-" }), color = ThemeColors.textPrimary, fontSize = 14.sp)
        val host = viewModel.activeHostName()
        Text(host ?: resources.getString(R.string.main_offline), color = ThemeColors.textPrimary, fontSize = 14.sp)
        state.liveSessionTransport?.let { Text(it, color = ThemeColors.textSecondary, fontSize = 13.sp) }
        if (state.connectionStatusText.isNotEmpty()) Text(state.connectionStatusText, color = ThemeColors.textSecondary, fontSize = 13.sp)
        TextButton(onClick = onAction) { Text(resources.getString(R.string.login_devices_kt_0319), color = ThemeColors.accent) }
    }
}

/** The sources the connected media came through, one line each. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun ValidatedMediaAncestorsSection(extras: ConnectExtras, viewModel: ControllerViewModel, screenState: MutableState<ControllerScreen>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        for (ancestor in extras.ancestors) Text(ancestor, color = ThemeColors.textSecondary, fontSize = 13.sp)
    }
}

/** A connect under way: the host being connected and the status line over a bar. */
@Composable
internal fun ProgressScreen(state: ControllerUiState, viewModel: ControllerViewModel) {
    Column(Modifier.fillMaxWidth().padding(20.dp)) {
        Text(state.busyDeviceId ?: state.connectionTargetId ?: viewModel.activeHostName().orEmpty(), color = ThemeColors.textPrimary, fontSize = 14.sp)
        LoadingScreen(if (state.busyDeviceId != null) 0.5f else 1f, state.busyDeviceId != null, Modifier)
    }
}

/** Why the last connect failed, with a retry that connects to the host again. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun FailureScreenContent(settingsState: MutableState<*>, viewModel: ControllerViewModel, hostRecordsState: MutableState<*>) {
    val state = viewModel.uiState.collectAsState().value
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (state.connectionFailed) state.connectionStatusText else stringResource(R.string.main_online),
            color = ThemeColors.textPrimary,
            fontSize = 14.sp,
        )
        state.connectionFailure?.let { Text(it, color = ThemeColors.textSecondary, fontSize = 12.sp) }
        viewModel.selectedDeviceId?.takeIf { state.connectionFailed }?.let { id ->
            Button(onClick = { viewModel.startRemoteControl(id) }) { Text(stringResource(R.string.main_retry)) }
        }
    }
}

/**
 * The settings screen of the menu: the settings page's groups (SettingsScreenContent kinds 2, 6, 9 and the else
 * group) while its root is open, else its sub-screen's header, which leads back to the root. A row's page itself opens
 * on the account screen (MenuPage), which then stands in place of this list.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun LazyItemScope.SettingsScreenContent(
    resources: Resources,
    uiSettings: UiSettings,
    pinHandler: PinHandler,
    dismissAction: (Any?) -> Unit,
    sheetState: MutableState<*>,
) {
    val itemScope = this
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (uiSettings.screen.value == Screen.ROOT) {
            for (kind in listOf(2, 6, 9, 11)) SettingsScreenContent(resources, uiSettings.screen, kind).Content(itemScope)
        } else {
            SettingsScreenContent(resources, uiSettings.screen, 7).Content(itemScope)
        }
    }
}

/** The reminders screen's header: whether reminders are on. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun ReminderHeader(resources: Resources, screenState: MutableState<ControllerScreen>) {
    Text(
        resources.getString(R.string.main_reminders_enabled),
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        color = ThemeColors.textSecondary,
        fontSize = 13.sp,
    )
}

/** The reminders screen: the reminder switch, as the account's reminder preferences hold it ([reminderState] shows it). */
@Suppress("LongParameterList", "UNUSED_PARAMETER")
@Composable
internal fun ReminderScreenContent(
    resources: Resources,
    state: ControllerUiState,
    viewModel: ControllerViewModel,
    filterState: MutableState<*>,
    screenState: MutableState<ControllerScreen>,
    reminderState: MutableState<*>,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(resources.getString(R.string.main_reminders_enabled), Modifier.weight(1f), color = ThemeColors.textPrimary, fontSize = 15.sp)
        Switch(checked = state.reminderPreferences.receiveReminders, onCheckedChange = viewModel::setRemindersEnabled, enabled = !state.reminderBusy)
    }
    // The switch shows the registration as the relay holds it, and the last notice under it.
    LaunchedEffect(viewModel) { viewModel.restoreReminders() }
    Text(resolveStringComposable(state.reminderMessage.text), Modifier.padding(horizontal = 20.dp), color = ThemeColors.textSecondary, fontSize = 13.sp)
}

/** The account screen's summary: the membership, which [onOpen] opens. */
@Composable
fun AccountSummaryCard(resources: Resources, onOpen: () -> Unit) {
    NavigationItem(resources.getString(R.string.main_membership), null, onOpen)
}

/** The account screen's details: the signed-in phone and account ([accountState] holds the controller's state). */
@Composable
fun AccountDetailsCard(resources: Resources, accountState: MutableState<*>) {
    val state = accountState.value as ControllerUiState
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val account = state.accountProvider.account
        Text(
            if (account != null) resources.getString(R.string.main_signed_in_as, state.accountMaskedPhone ?: account.accountId)
            else resources.getString(R.string.main_sign_in_hint),
            color = ThemeColors.textPrimary,
            fontSize = 14.sp,
        )
    }
}

/** The order of the records ([kind] 0): newest first; a record whose time cannot be read goes last. */
class RecordComparator(private val kind: Int) : Comparator<ConnectionRecordView> {
    override fun compare(a: ConnectionRecordView, b: ConnectionRecordView): Int =
        compareValues(parseRecordTime(b.startedAt), parseRecordTime(a.startedAt))
}

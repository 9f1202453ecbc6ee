package app.remote.ui

import account.AccountDeletionStatus
import account.LoginDevicesResponse
import account.LoginDeviceView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.login.PlatformStrings
import app.ui.ThemeColors
import com.obdavan.remote.controller.R

// The names the account page's first-commit pieces (DevicesSettingsContent, ControllerScreenContent2's records page)
// read the account state under; each stands for the state field named beside it.

/** The login devices page's state (ControllerUiState.loginDevices). */
internal val ControllerUiState.devicesState: LoginDevicesUiState get() = loginDevices

/** The loaded login-device list (LoginDevicesUiState.list); null before the first load. */
internal val LoginDevicesUiState.data: LoginDevicesResponse? get() = list

/** The account's other login devices: every listed one but this phone. */
internal val LoginDevicesResponse.rememberedDevices: List<LoginDeviceView> get() = devices.filter { !it.current }

/** The account's deletion request (ControllerUiState.accountDeletionStatus); null while none. */
internal val ControllerUiState.deletionStatus: AccountDeletionStatus? get() = accountDeletionStatus

/** Whether the deletion waits for its execution time (AccountDeletionStatus.scheduled). */
internal val AccountDeletionStatus.isScheduled: Boolean get() = scheduled

/** The line under the account's name on the account page: the masked phone of the signed-in account. */
internal val ControllerUiState.displayState: String? get() = accountMaskedPhone

/** The account's name as the account page shows it. */
typealias SettingsPresentation = MobileAccountIdentityPresentation

/** The account's name, with [display] (the masked phone) below it when known. */
@Composable
internal fun renderPresentation(presentation: SettingsPresentation, display: String?) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(presentation.primary.labelAt(), color = ThemeColors.textPrimary, fontSize = 17.sp)
        if (display != null) Text(display, color = ThemeColors.textSecondary, fontSize = 13.sp)
    }
}

/** The full-page sheet the account page opens over itself: the login devices, or the connection records. */
sealed interface SettingsSheet {
    data object Devices : SettingsSheet
    data object History : SettingsSheet
}

/** The login devices texts under DevicesSettingsContent's name. */
internal typealias LoginDeviceStrings = LoginDeviceTexts

/** The login devices page's title. */
internal val LoginDeviceTexts.headerText: ResourceString get() = header

/** Texts of the account page's privacy rows. */
internal object PrivacyStrings {
    /** The row that opens the connection records. */
    val AccountChangelog = ResourceString(R.string.h24_records_title)
}

/** The QR login row's title ("扫码登录"). */
internal val PlatformStrings.ScanLabel: ResourceString get() = handLogin

/** The filter choices of the connection records page (ControllerScreenContent2): the account's login devices. */
internal class ConnectionRecordsOptions(val filters: LoginDevicesResponse?)

internal val ControllerUiState.recordsOptions: ConnectionRecordsOptions get() = ConnectionRecordsOptions(loginDevices.list)

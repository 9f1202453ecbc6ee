/*
 * Builds one settings group in a lazy list for device and account actions: presentation output, a
 * device-count row and a history row, an optional scan row, a login row, and a deletion row whose
 * label and click depend on whether deletion is scheduled. The rows act only by writing the passed
 * MutableState values, calling scanAction or calling the view model. The caller therefore decides
 * which sheet or dialog actually shows.
 */
package app.remote.ui

import com.obdavan.remote.controller.R
import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import app.login.PlatformStrings
import com.obdavan.remote.controller.ControllerViewModel

internal fun LazyListScope.DevicesSettingsContent(
    resources: Resources,
    presentation: SettingsPresentation,
    screenState: ControllerUiState,
    scanAction: (() -> Unit)?,
    viewModel: ControllerViewModel,
    activeSheet: MutableState<SettingsSheet?>,
    accountDialog: MutableState<Boolean>,
    loginDialog: MutableState<Boolean>,
    shieldDialog: MutableState<Boolean>,
    alertDialog: MutableState<Boolean>,
) {
    item {
        SettingsGroup(title = resources.getString(R.string.settings_section_devices)) {
            renderPresentation(presentation, screenState.displayState)
            verticalSpacer()
            val headerTitle = LoginDeviceStrings.headerText.resolveStringComposable()
            // This is null when the device data or its remembered list is absent; null and zero
            // both fall through to the "none" text.
            val deviceCount = screenState.devicesState.data?.rememberedDevices?.size
            val deviceSubtitle: UiText = if (deviceCount != null && deviceCount >= 1) {
                // With 3 remembered devices this gives PluralText with argument list [3] and
                // quantity 3, so the plural form matches the count.
                PluralText(listOf(deviceCount), R.plurals.account_device_count, deviceCount)
            } else {
                ResourceText(R.string.account_devices_none)
            }
            // Tapping sets activeSheet to Devices; the history row below does the same with
            // History, so only one sheet value is held at a time.
            clickableRow(
                title = headerTitle,
                subtitle = deviceSubtitle.labelAt(0),
                icon = SettingsIcon.DEVICES,
                onClick = { activeSheet.value = SettingsSheet.Devices },
            )
            verticalSpacer()
            clickableRow(
                title = PrivacyStrings.AccountChangelog.resolveStringComposable(),
                subtitle = null,
                icon = SettingsIcon.CLOCK,
                onClick = { activeSheet.value = SettingsSheet.History },
            )
            // The scan row and its spacer exist only when the caller passes a scan action.
            if (scanAction != null) {
                verticalSpacer()
                clickableRow(
                    title = PlatformStrings.ScanLabel.resolveStringComposable(),
                    subtitle = null,
                    icon = SettingsIcon.SCAN,
                    onClick = scanAction,
                )
            }
            // This snapshot sets the title and end icon: a scheduled deletion shows the forget
            // title with no end icon.
            val deletion = screenState.deletionStatus
            verticalSpacer()
            clickableRow(
                title = resources.getString(R.string.settings_action_login),
                subtitle = null,
                icon = SettingsIcon.ACCOUNT,
                showEndIcon = true,
                onClick = { accountDialog.value = true },
            )
            verticalSpacer()
            clickableRow(
                title = resources.getString(
                    if (deletion?.isScheduled == true) {
                        R.string.account_deletion_forget_title
                    } else {
                        R.string.common_confirm_action
                    },
                ),
                subtitle = null,
                icon = SettingsIcon.ACCOUNT,
                showEndIcon = deletion?.isScheduled != true,
                onClick = {
                    if (screenState.deletionStatus?.isScheduled == true) {
                        viewModel.cancelAccountDeletion()
                    } else {
                        // The login and shield flags are cleared before the alert flag is set, so
                        // the alert is the only one of the three left requested.
                        loginDialog.value = false
                        shieldDialog.value = false
                        alertDialog.value = true
                    }
                },
            )
        }
    }
}

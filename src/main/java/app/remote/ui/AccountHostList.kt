package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.account.AccountDeviceDirectory
import app.account.AccountDeviceDirectoryEntry
import app.account.AccountSelection
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R

// The account's host directory as ActionLambda3 kind 1 lists it: EmptyHostList while the account has no host, then
// one HostDeviceRow per host.

/** The account's host directory; an empty one while none is loaded. */
internal val ControllerUiState.hostDirectory: AccountDeviceDirectory
    get() = accountDeviceDirectory ?: AccountDeviceDirectory(1, accountProvider.account?.accountId.orEmpty(), 0L, "", emptyList())

/** The directory's line while the account has no host. */
@Composable
fun EmptyHostList() {
    Text(
        stringResource(R.string.main_empty_devices),
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
        color = ThemeColors.textSecondary,
        fontSize = 14.sp,
    )
}

/**
 * One host of the account: its name, platform and presence (online, offline, unknown); a tap puts it into
 * [dialogState], whose dialog acts on it.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun HostDeviceRow(device: AccountDeviceDirectoryEntry, model: ControllerViewModel, dialogState: MutableState<Any?>) {
    val presence = when (device.presence.status) {
        AccountSelection.ONLINE -> stringResource(R.string.main_online)
        AccountSelection.OFFLINE -> stringResource(R.string.main_offline)
        AccountSelection.UNKNOWN -> ""
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .background(ThemeColors.surface, RoundedCornerShape(12.dp)).clickable { dialogState.value = device }.padding(16.dp),
    ) {
        Text(device.displayName, color = ThemeColors.textPrimary, fontSize = 16.sp, maxLines = 1)
        Text(listOf(device.platform, presence).filter { it.isNotEmpty() }.joinToString(" · "), color = ThemeColors.textSecondary, fontSize = 13.sp)
    }
}

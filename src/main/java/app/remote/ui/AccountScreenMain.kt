@file:JvmName("AccountScreenKt")
@file:JvmMultifileClass

package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors
import com.obdavan.remote.controller.R

// The main screen's parts of the AccountScreenKt facade (the Java restart lambdas call them by these names:
// ActionWrapper, GroupAction, ArgumentLambda, DispatchInvoker, DispatchAction2, IntComposable).

/** The main screen's top bar: the app's name ([logo]) and the button that opens the menu ([actions]). */
@Composable
fun AccountTopBar(logo: String, actions: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(logo, Modifier.weight(1f), color = ThemeColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        TextButton(onClick = actions) { Text(stringResource(R.string.menu_title), color = ThemeColors.textPrimary) }
    }
}

/**
 * The top bar's menu while [expanded]: the full menu ([onOpenMenu]), the account ([onAccount]) and the settings
 * ([onSettings]); [onDismiss] closes it, and each entry closes it before it opens its page.
 */
@Composable
fun AccountMenu(expanded: Boolean, onDismiss: () -> Unit, onOpenMenu: () -> Unit, onAccount: () -> Unit, onSettings: () -> Unit) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        for ((label, action) in listOf(R.string.menu_title to onOpenMenu, R.string.main_account to onAccount, R.string.main_settings to onSettings)) {
            DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = { onDismiss(); action() })
        }
    }
}

/** A notice line under the top bar: a dot and the [label] (the panel's message). */
@Composable
fun bellNotice(label: LabelProvider, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .background(ThemeColors.surface, RoundedCornerShape(10.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(ThemeColors.Warning, CircleShape))
        Text(resolveStringComposable(label), Modifier.padding(start = 10.dp), color = ThemeColors.textPrimary, fontSize = 13.sp)
    }
}

/** The scan entry of the main list: "扫一扫" with what it is for; a tap opens the scan ([onClick]). */
@Composable
fun scanButton(onClick: () -> Unit) {
    EntryCard(stringResource(R.string.main_scan), stringResource(R.string.main_scan_hint), onClick)
}

/** The feedback entry, last in the main list: "意见反馈"; a tap opens the product feedback ([onClick]). */
@Composable
fun drawFeedbackButton(onClick: () -> Unit) {
    EntryCard(stringResource(R.string.settings_feedback_desc_title), stringResource(R.string.settings_feedback_desc_subtitle), onClick)
}

/**
 * One host of the main list: its name (the alias first), platform and presence, and "连接" ([onConnect], while
 * [enabled]); a tap on the row opens its details ([onDetails]).
 */
@Composable
fun deviceConnectRow(item: DiscoveredDeviceUi, onConnect: () -> Unit, onDetails: () -> Unit, enabled: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .background(ThemeColors.surface, RoundedCornerShape(12.dp)).clickable(onClick = onDetails).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.alias ?: item.displayName, color = ThemeColors.textPrimary, fontSize = 16.sp, maxLines = 1)
            // Online while a route reaches it: the LAN, the relay (the directory's presence) or a live session.
            val presence = if (!isNonLocalConnection(item)) R.string.main_online else R.string.main_offline
            Text("${item.platform} · ${stringResource(presence)}", color = ThemeColors.textSecondary, fontSize = 13.sp)
        }
        Box(Modifier.width(8.dp))
        Button(onClick = onConnect, enabled = enabled) { Text(stringResource(R.string.main_connect)) }
    }
}

/** A divider inset by [inset] dp at its start. */
@Composable
fun drawDivider(inset: Int) {
    HorizontalDivider(Modifier.padding(start = inset.dp), color = ThemeColors.outline)
}

/** A tappable card of the main list with a [title] and a [subtitle]. */
@Composable
private fun EntryCard(title: String, subtitle: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(ThemeColors.surface, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = ThemeColors.textPrimary, fontSize = 15.sp)
        Text(subtitle, color = ThemeColors.textSecondary, fontSize = 13.sp)
    }
}

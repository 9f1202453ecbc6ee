package app.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.commerce.CommercePhase
import app.commerce.MobileSubscriptionPresentation
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel

// The membership page's two list items (PlanScreenContent). Their own layout is not in the tree: each is its plainest
// form, the texts that the presentations carry, one under another.

/**
 * The membership state (PlanScreenContent mode 0): the commerce title and detail. While commerce is configured but
 * idle it starts the load (model.refreshAll), as the membership effects do.
 */
@Composable
internal fun SubscriptionSection(state: ControllerState, model: ControllerViewModel) {
    val commerce = state.commerce
    LaunchedEffect(commerce.configured, commerce.phase) {
        if (commerce.configured && commerce.phase == CommercePhase.IDLE) model.refreshAll()
    }
    Column(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(commerce.title.resolve(), color = ThemeColors.textPrimary, fontSize = 17.sp)
        commerce.detail?.let { Text(it.resolve(), color = ThemeColors.foregroundMuted, fontSize = 13.sp) }
    }
}

/**
 * The account's subscriptions (PlanScreenContent mode 1): a row with the list's notice and the refresh button, then
 * each subscription's channel and status, period, renewal and hint. The list loads once when it is first shown.
 */
@Composable
internal fun MembershipPlanContent(subscriptions: MobileSubscriptionPresentation, refresh: RefreshSubscriptionsRef) {
    LaunchedEffect(refresh, block = refreshEffect(refresh))
    Column(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingRow(subscriptions.notice ?: LiteralText(""), refresh)
        for (item in subscriptions.subscriptionItems) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(item.channel.resolve() + " · " + item.status.resolve(), color = ThemeColors.textPrimary, fontSize = 15.sp)
                Text(item.period.resolve(), color = ThemeColors.foregroundMuted, fontSize = 13.sp)
                Text(item.renewal.resolve(), color = ThemeColors.foregroundMuted, fontSize = 13.sp)
                item.actionHint?.let { Text(it.resolve(), color = ThemeColors.foregroundMuted, fontSize = 13.sp) }
            }
        }
    }
}

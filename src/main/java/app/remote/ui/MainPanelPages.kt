package app.remote.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R

/** The pages that the main panel's promo and menu open in its place (RemoteControlPanel). */
internal enum class MainPanelPage { MEMBERSHIP, REFERRAL, REMINDERS }

/**
 * The main panel's promo (MainListContent's first item: the membership promo, "开通会员" opens the plans) and its
 * menu (membership, reminders). Guess: the main screen's own list and menu and the settings screen are not in the
 * build, so these are their plainest form; the reminder row stands for the settings' general page's switch.
 */
@Composable
internal fun MainPanelEntries(state: ControllerUiState, page: MutableState<MainPanelPage?>, viewModel: ControllerViewModel) {
    // A reminder notification that started the app is opened once the main screen shows (MainActivity.onNewIntent
    // opens those tapped later).
    LaunchedEffect(viewModel) { viewModel.openPendingReminder() }
    val promo = remember(state) { membershipPromoOf(state) }
    if (promo.mode != PromoMode.HIDDEN) MembershipPromoCard(promo) { page.value = MainPanelPage.MEMBERSHIP }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton({ page.value = MainPanelPage.MEMBERSHIP }) { Text(stringResource(R.string.account_plan_plan)) }
        TextButton({ page.value = MainPanelPage.REMINDERS }) { Text(stringResource(R.string.reminder_notification_channel_name)) }
    }
    // A reminder opened from its notification: its summary, naming the computer that the list focuses.
    state.reminderOpenNotice?.let { Text(resolveStringComposable(it.text), Modifier.padding(16.dp)) }
}

/** Shows [page]'s page and returns true, or returns false while the panel itself shows. Back returns to the panel. */
@Composable
internal fun MainPanelPageContent(page: MutableState<MainPanelPage?>, viewModel: ControllerViewModel): Boolean {
    val close = { page.value = null }
    when (page.value) {
        MainPanelPage.MEMBERSHIP -> MembershipScreen(viewModel, close) { page.value = MainPanelPage.REFERRAL }
        MainPanelPage.REFERRAL -> ReferralScreen(viewModel) { page.value = MainPanelPage.MEMBERSHIP }
        MainPanelPage.REMINDERS -> ReminderSettingsPage(viewModel, close)
        null -> return false
    }
    return true
}

/** The reminder switch: on registers this phone with the reminder relay, off tears it down; the last notice shows. */
@Composable
private fun ReminderSettingsPage(viewModel: ControllerViewModel, onBack: () -> Unit) {
    val ui by viewModel.uiState.collectAsState()
    LaunchedEffect(viewModel) { viewModel.restoreReminders() }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.reminder_notification_channel_name), Modifier.weight(1f))
            Switch(
                checked = ui.reminderPreferences.receiveReminders,
                onCheckedChange = { viewModel.setRemindersEnabled(it) },
                enabled = !ui.reminderBusy,
            )
        }
        Text(resolveStringComposable(ui.reminderMessage.text))
    }
}

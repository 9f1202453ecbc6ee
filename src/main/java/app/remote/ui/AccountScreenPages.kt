@file:JvmName("AccountScreenKt")
@file:JvmMultifileClass

package app.remote.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.account.PlanCatalog
import app.commerce.CommercePhase
import app.ui.AppAlertDialog
import app.ui.ThemeColors
import app.util.FeedbackContent
import app.util2.WithdrawConfirmation
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The account screen: the settings and account pages (settingsContent) and the login devices page they open
 * ([LoginStep.LOGIN_DEVICES]); the membership and referral steps are the membership pages' own. Back leaves an opened
 * page first, then the screen ([onBack]). The SMS verification and the removal dialog of the login devices show over
 * any page, since an account deletion asks for the same verification. [page] is the settings page on show (the
 * menu's settings list hands in its own, so its rows open their page here and the page's back returns to the list);
 * [onSignIn] opens the sign-in while signed out.
 */
@Composable
internal fun AccountScreen(
    viewModel: ControllerViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    page: MutableState<Any?> = remember { mutableStateOf<Any?>(Screen.ROOT) },
    onSignIn: () -> Unit = onBack,
) {
    val state by viewModel.uiState.collectAsState()
    val step = remember { mutableStateOf(LoginStep.ACCOUNT) }
    // The value the login devices step keeps (the device it was opened for) goes when the step is left.
    val devicesTarget = remember { mutableStateOf<Any?>(null) }
    LaunchedEffect(step.value, block = clearOffStepEffect(step, devicesTarget, LoginStep.LOGIN_DEVICES))
    LaunchedEffect(state.accountMode) { viewModel.loadAccountPage() }
    BackHandler { if (step.value != LoginStep.ACCOUNT) step.value = LoginStep.ACCOUNT else onBack() }
    Box(modifier.fillMaxSize().background(ThemeColors.background)) {
        if (step.value == LoginStep.LOGIN_DEVICES) {
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                SettingsHeader(LoginDeviceTexts.header.labelAt()) { step.value = LoginStep.ACCOUNT }
                Column(Modifier.verticalScroll(rememberScrollState())) { LoginDevicesScreen(state, viewModel) }
            }
        } else {
            settingsContent(
                state, viewModel, onBack, { step.value = it }, MembershipPromo.HIDDEN, viewModel::loadAccountPage,
                Modifier, onSignIn, state.localAccountDeviceId.orEmpty(), { step.value = LoginStep.ACCOUNT }, viewModel::loadAccountPage, page,
            )
        }
        LoginDevicesGate(state, viewModel)
        // This phone removed from the account by another device: the notice covers the screen until acknowledged.
        if (state.accountDeviceRemoval != null) DeviceRemovalRoute(state, viewModel, Modifier)
    }
}

/**
 * The account screen as a view of the controller (ControllerScreen2's router); back returns to the remote view.
 * Guess: the router names no back action for it.
 */
@Composable
internal fun AccountScreen(state: ControllerUiState, viewModel: ControllerViewModel, modifier: Modifier = Modifier) {
    AccountScreen(viewModel, { viewModel.uiState.update { it.copy(activeView = ConnectionStep.REMOTE) } }, modifier)
}

/**
 * The settings pages ([Screen]): the root with its groups (SettingsScreenContent's items), the account page (the
 * plan, the account's devices, records, sign-out and deletion), the general toggles (SettingsItemsBuilder), the about
 * and help page (version, feedback, support) and the privacy page (data rights, deletion, withdrawing the consent).
 * [onTabSelected] opens an account screen step, [promo] is the membership offer shown on the account page, [onRetry]
 * runs with a retried plan load, [onSignIn] opens the sign-in while signed out, [deviceId] is this phone's account
 * device id, [onDelete] runs once a deletion is requested and [onRefresh] reloads the account page's data; [screen] is
 * the page on show.
 */
@Composable
internal fun settingsContent(
    state: ControllerUiState,
    viewModel: ControllerViewModel,
    onBack: () -> Unit,
    onTabSelected: (LoginStep) -> Unit,
    promo: MembershipPromo,
    onRetry: () -> Unit,
    modifier: Modifier,
    onSignIn: () -> Unit,
    deviceId: String,
    onDelete: () -> Unit,
    onRefresh: () -> Unit,
    screen: MutableState<Any?> = remember { mutableStateOf<Any?>(Screen.ROOT) },
) {
    val context = LocalContext.current
    val resources = context.resources
    val scope = rememberCoroutineScope()
    val sheet = remember { mutableStateOf<SettingsSheet?>(null) }
    val signOutDialog = remember { mutableStateOf(false) }
    val loginDialog = remember { mutableStateOf(false) }
    val shieldDialog = remember { mutableStateOf(false) }
    val deletionDialog = remember { mutableStateOf(false) }
    val withdrawDialog = remember { mutableStateOf(false) }
    val feedbackOpen = remember { mutableStateOf(false) }
    val planRetry = remember { mutableIntStateOf(0) }
    val planPhase = remember { mutableStateOf(CommercePhase.IDLE) }
    val signedIn = state.accountMode == "signed-in"
    LaunchedEffect(signedIn, planRetry.intValue) {
        planPhase.value = CommercePhase.IDLE
        planPhase.value = when {
            !signedIn -> CommercePhase.UNAVAILABLE
            viewModel.loadAccountPlan() != null -> CommercePhase.ACTIVE
            else -> CommercePhase.FAILED
        }
    }
    LaunchedEffect(screen.value) { if (screen.value == Screen.ACCOUNT || screen.value == Screen.PRIVACY) onRefresh() }
    // The devices row opens the account screen's login devices step.
    LaunchedEffect(sheet.value) {
        if (sheet.value == SettingsSheet.Devices) {
            sheet.value = null
            onTabSelected(LoginStep.LOGIN_DEVICES)
        }
    }
    BackHandler(enabled = feedbackOpen.value || sheet.value != null || screen.value != Screen.ROOT) {
        when {
            feedbackOpen.value -> feedbackOpen.value = false
            sheet.value != null -> sheet.value = null
            else -> screen.value = Screen.ROOT
        }
    }
    when {
        sheet.value == SettingsSheet.History ->
            ConnectionRecordsPage(state, viewModel, { sheet.value = null }, { onTabSelected(LoginStep.LOGIN_DEVICES) }, modifier)
        feedbackOpen.value -> FeedbackPage(viewModel, modifier) { feedbackOpen.value = false }
        else -> LazyColumn(modifier.fillMaxSize()) {
            item {
                val itemScope = this
                Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { SettingsScreenContent(resources, screen, 7).Content(itemScope) }
            }
            when (screen.value as Screen) {
                Screen.ROOT -> {
                    for (kind in listOf(6, 9, 4, 2, 11)) item { SettingsScreenContent(resources, screen, kind).Content(this) }
                    if (signedIn) item { Row(Modifier.padding(16.dp)) { SettingsScreenContent(resources, screen, 0).Content(this) } }
                }
                Screen.ACCOUNT -> accountItems(resources, state, viewModel, signedIn, promo, planPhase.value, onTabSelected, onSignIn, sheet,
                    signOutDialog, loginDialog, shieldDialog, deletionDialog) { planRetry.intValue++; onRetry() }
                Screen.GENERAL -> SettingsItemsBuilder(resources, state, viewModel).invoke(this)
                Screen.ABOUT -> {
                    item { settingsSectionItem(resources, state) }
                    item { SettingsGroup(stringResource(R.string.h24_device_id)) { infoRow(deviceId.ifEmpty { "—" }, null, SettingsIcon.LAPTOP) } }
                    SettingsFeedbackContent(resources) { feedbackOpen.value = true }
                    item {
                        SettingsGroup(stringResource(R.string.h24_support_title)) {
                            clickableRow(stringResource(R.string.h24_support_store), null, SettingsIcon.HELP) { MaintenanceAction(context, 0)() }
                            clickableRow(stringResource(R.string.h24_support_permissions), null, SettingsIcon.SHIELD) { MaintenanceAction(context, 3)() }
                        }
                    }
                }
                Screen.PRIVACY -> privacyItems(state, viewModel, signedIn, deletionDialog, withdrawDialog)
            }
        }
    }
    if (signOutDialog.value) {
        val close = { signOutDialog.value = false }
        showConfirmDialog(stringResource(R.string.h24_sign_out_confirm), { close(); viewModel.signOutAccount() }, close, close)
    }
    if (deletionDialog.value) {
        val confirmation = remember { mutableStateOf("") }
        AppAlertDialog(
            onDismissRequest = { deletionDialog.value = false },
            title = stringResource(R.string.login_devices_kt_02fd),
            confirmButton = {
                TextButton({
                    deletionDialog.value = false
                    viewModel.requestAccountDeletion(confirmation.value)
                    onDelete()
                }) { Text(stringResource(R.string.h24_deletion_submit), color = ThemeColors.Error) }
            },
            dismissButton = { TextButton({ deletionDialog.value = false }) { Text(stringResource(android.R.string.cancel)) } },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.account_deletion_coroutine_0027), color = ThemeColors.textSecondary, fontSize = 14.sp)
                    TitledBlock(stringResource(R.string.h24_deletion_hint), confirmation.value, !state.accountDeletionBusy, true) {
                        confirmation.value = it
                    }
                }
            },
        )
    }
    if (withdrawDialog.value) {
        WithdrawConfirmation({
            withdrawDialog.value = false
            // The consent record and receipt go; signed out and closed, the app opens on the consent again.
            if (MaintenanceAction(context, 2)() == true) {
                viewModel.signOutAccount()
                MaintenanceAction(context, 4)()
            }
        }) { withdrawDialog.value = false }
    }
}

/** The account page: the plan and the account's devices while signed in, the sign-in row while signed out. */
private fun LazyListScope.accountItems(
    resources: android.content.res.Resources,
    state: ControllerUiState,
    viewModel: ControllerViewModel,
    signedIn: Boolean,
    promo: MembershipPromo,
    planPhase: CommercePhase,
    onTabSelected: (LoginStep) -> Unit,
    onSignIn: () -> Unit,
    sheet: MutableState<SettingsSheet?>,
    signOutDialog: MutableState<Boolean>,
    loginDialog: MutableState<Boolean>,
    shieldDialog: MutableState<Boolean>,
    deletionDialog: MutableState<Boolean>,
    onRetryPlan: () -> Unit,
) {
    if (!signedIn) {
        item {
            SettingsGroup(stringResource(R.string.settings_screen_content_05b1)) {
                clickableRow(stringResource(R.string.h24_sign_in), null, SettingsIcon.ACCOUNT, onClick = onSignIn)
            }
        }
        return
    }
    val tier = state.accountPlan?.tier ?: "free"
    item { renderMembershipPhase(planPhase, membershipEntry(state), { onTabSelected(LoginStep.MEMBERSHIP) }, onRetryPlan) }
    item {
        val holder = remember(tier) { StateHolder(mutableStateOf(PlanCatalog.tiers.indexOf(tier))) }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PlanCatalog.tiers.forEachIndexed { index, name ->
                Box(Modifier.weight(1f)) {
                    drawPlanCard(index, holder, PlanCatalog.planTierLabels.getValue(name), holder.state.value == index) { onTabSelected(LoginStep.MEMBERSHIP) }
                }
            }
        }
    }
    if (promo.mode != PromoMode.HIDDEN) item { MembershipPromoCard(promo) { onTabSelected(LoginStep.MEMBERSHIP) } }
    val name = state.accountProvider.account?.displayName.orEmpty()
    DevicesSettingsContent(
        resources, SettingsPresentation(LiteralText(name)), state, null, viewModel,
        sheet, signOutDialog, loginDialog, shieldDialog, deletionDialog,
    )
    accountNotices(state)
}

/** The account's notices: the deletion's progress or outcome and the last account error. */
private fun LazyListScope.accountNotices(state: ControllerUiState) {
    for (notice in listOfNotNull(state.accountDeletionNotice, state.accountError)) {
        item { Text(notice.labelAt(), Modifier.padding(horizontal = 20.dp, vertical = 6.dp), color = ThemeColors.textSecondary, fontSize = 13.sp) }
    }
}

/** The privacy page: the account's data rights as the service states them, the deletion, and withdrawing the consent. */
private fun LazyListScope.privacyItems(
    state: ControllerUiState,
    viewModel: ControllerViewModel,
    signedIn: Boolean,
    deletionDialog: MutableState<Boolean>,
    withdrawDialog: MutableState<Boolean>,
) {
    val rights = state.accountDataRights
    if (signedIn && rights != null) {
        item {
            sectionHeader(stringResource(R.string.h24_data_rights_title)) {
                infoRow(stringResource(R.string.h24_rights_correction), null, SettingsIcon.ACCOUNT)
                infoRow(stringResource(R.string.h24_rights_retention), null, SettingsIcon.SHIELD)
                val deletion = state.deletionStatus
                when {
                    deletion != null && deletion.isScheduled -> {
                        infoRow(stringResource(R.string.h24_deletion_scheduled, deletion.executeAfter), null, SettingsIcon.CLOCK)
                        clickableRow(stringResource(R.string.h24_deletion_cancel), null, SettingsIcon.BACK, enabled = !state.accountDeletionBusy) {
                            viewModel.cancelAccountDeletion()
                        }
                    }
                    rights.deletionSupported ->
                        clickableRow(stringResource(R.string.login_devices_kt_02fd), null, SettingsIcon.ACCOUNT, enabled = !state.accountDeletionBusy) {
                            deletionDialog.value = true
                        }
                    else -> infoRow(stringResource(R.string.account_deletion_coroutine_002e), null, SettingsIcon.INFO)
                }
            }
        }
    }
    accountNotices(state)
    item {
        SettingsGroup(stringResource(R.string.settings_screen_content_05c6)) {
            clickableRow(stringResource(R.string.dialog_content_lambda2_0474), null, SettingsIcon.SHIELD) { withdrawDialog.value = true }
        }
    }
}

/** What the account page's membership row shows for the signed-in account's plan tier (free while unknown). */
private fun membershipEntry(state: ControllerUiState): MembershipEntry {
    val plan = state.accountPlan
    val tier = plan?.tier ?: "free"
    val limits = plan ?: PlanCatalog.planLimits.getValue("free")
    return MembershipEntry(
        MembershipKind.valueOf(tier.uppercase()),
        if (tier == "free") ResourceString(R.string.mobile_commerce_none) else ResourceString(R.string.account_named_pro, listOf(PlanCatalog.planTierLabels[tier])),
        ResourceString(R.string.h24_plan_limits, listOf(limits.maxHosts, limits.maxVideoHeight, limits.maxFps)),
        ResourceString(if (tier == "free") R.string.offer_factory_00b0 else R.string.account_plan_upgrade),
    )
}

/** A titled section of a settings page; [content] holds its rows. */
@Composable
fun sectionHeader(title: String, content: @Composable () -> Unit) {
    SettingsGroup(title) { content() }
}

/** A confirmation: [message] as its title; confirm runs [onConfirm], cancel [onCancel], and tapping outside [onDismiss]. */
@Composable
fun showConfirmDialog(message: String, onConfirm: () -> Unit, onDismiss: () -> Unit, onCancel: () -> Unit) {
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = message,
        confirmButton = { TextButton(onConfirm) { Text(stringResource(R.string.common_confirm_action), color = ThemeColors.Error) } },
        dismissButton = { TextButton(onCancel) { Text(stringResource(android.R.string.cancel)) } },
    )
}

/** A titled text field, shown while [visible]; each edit of its text goes to [action]. */
@Composable
fun TitledBlock(title: String, value: String, enabled: Boolean, visible: Boolean, action: (String) -> Unit) {
    if (!visible) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = ThemeColors.textSecondary, fontSize = 13.sp)
        OutlinedTextField(value, action, Modifier.fillMaxWidth(), enabled = enabled, singleLine = true)
    }
}

/**
 * The account's membership row in [phase]: while it loads a line saying so; loaded, the plan's badge and detail with
 * its account action ([onPrimary]); failed, the error with a retry ([onSecondary]); without an account, unavailable.
 */
@Composable
fun renderMembershipPhase(phase: CommercePhase, entry: MembershipEntry, onPrimary: () -> Unit, onSecondary: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(ThemeColors.cardBackground, RoundedCornerShape(12.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        when (phase) {
            CommercePhase.IDLE -> Text(stringResource(R.string.h24_plan_loading), color = ThemeColors.textSecondary, fontSize = 14.sp)
            CommercePhase.READY, CommercePhase.ACTIVE -> {
                Text(entry.badge.labelAt(), color = ThemeColors.textPrimary, fontSize = 17.sp)
                entry.detail?.let { Text(it.labelAt(), color = ThemeColors.textSecondary, fontSize = 13.sp) }
                Button(onPrimary, Modifier.fillMaxWidth()) { Text(entry.accountAction.labelAt()) }
            }
            CommercePhase.FAILED -> {
                Text(stringResource(R.string.mobile_commerce_error), color = ThemeColors.textSecondary, fontSize = 14.sp)
                TextButton(onSecondary) { Text(stringResource(R.string.app_bar_components_00e8)) }
            }
            CommercePhase.UNAVAILABLE ->
                Text(stringResource(R.string.mobile_commerce_error_unavailable), color = ThemeColors.textSecondary, fontSize = 14.sp)
        }
    }
}

/**
 * Plan card [number] of a row of plans, titled [label] and marked while [selected]; [holder] keeps the number of the
 * chosen card, which a tap sets unless the caller gives its own [onClick].
 */
@Composable
fun drawPlanCard(number: Int, holder: StateHolder, label: String, selected: Boolean = false, onClick: () -> Unit = { holder.state.value = number }) {
    Box(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .background(if (selected) ThemeColors.accentBlue else ThemeColors.cardBackground, RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick).padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) ThemeColors.background else ThemeColors.textPrimary, fontSize = 14.sp)
    }
}

/** The product feedback page (settings, and the main list's feedback entry): its header's back runs [onClose]. */
@Composable
internal fun FeedbackPage(viewModel: ControllerViewModel, modifier: Modifier = Modifier, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val feedback = viewModel.productFeedback
    val form by feedback.state.collectAsState()
    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        SettingsHeader(app.feedback.FeedbackResources.FeedbackButton.labelAt(), onClose)
        FeedbackContent(form, feedback, Modifier, SupportActionHandler(context, 3)) { _, _ ->
            scope.launch { viewModel.requestProductFeedback() }
        }
    }
}

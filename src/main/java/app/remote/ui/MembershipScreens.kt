package app.remote.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.account.AccountPlanCatalog
import app.commerce.Bound
import app.commerce.CommercePhase
import app.commerce.EntitlementStatus
import app.commerce.MobileCommerceProduct
import app.commerce.SubscriptionPeriods
import app.remote.theme.Palette
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import java.math.BigDecimal
import java.time.Instant

// The membership and referral pages as a signed-in user opens them (the main screen's promo and menu, the account
// page's membership and referral rows): each reads the controller's state and acts through the view model.

/**
 * The membership page: the account's membership, the plans of the selected payment provider, the purchase (WeChat Pay
 * or Alipay, picked in the payment sheet) and the account's subscriptions. It loads the membership when shown.
 * [onOpenReferral], when given, adds the referral code row.
 */
@Composable
fun MembershipScreen(viewModel: ControllerViewModel, onBack: () -> Unit, onOpenReferral: (() -> Unit)? = null) {
    val ui by viewModel.uiState.collectAsState()
    val activity = LocalContext.current as? Activity
    LaunchedEffect(viewModel) { viewModel.openMembership(activity) }
    // A loaded catalog is offered to the purchase.
    LaunchedEffect(ui.commerce) { if (ui.commerce.phase == CommercePhase.READY) viewModel.applyMembershipCatalog() }
    BackHandler(onBack = onBack)
    // The payment sheet exists only once the user asks to buy (PaymentSheets.show opens it when it appears).
    val sheetRequested = rememberSaveable { mutableStateOf(false) }
    val state = purchaseStateOf(ui, sheetRequested.value)
    val referral by viewModel.tokenStore.uiState.collectAsState()
    PaymentSheets.show(
        state = state,
        message = ui.mobilePurchase.message,
        onBack = onBack,
        onSelect = viewModel::selectMembershipPlan,
        onPurchase = { provider ->
            sheetRequested.value = false
            viewModel.startMembershipPurchase(provider)
        },
        onSelectProvider = { option -> viewModel.selectPaymentProvider(option.provider) },
        onRefreshPayment = viewModel::refreshSubscriptions,
        onRefreshStatus = { viewModel.openMembership(activity) },
        extraContent = {
            // The membership's end, within 7 days (5 for a trial), as PlanHelper words it.
            PlanHelper.buildPlanCard(ui.subscriptions.subscriptions, ui.commerce, ui.planCatalog ?: AccountPlanCatalog(emptyList()), ui.commerce.products, Instant.now())
                ?.let { Text(it.resolve(), Modifier.padding(16.dp, 8.dp), color = Palette.textPrimary, fontSize = 14.sp) }
            PlanScreenContent(ui, viewModel, 1).Content(null)
            if (onOpenReferral != null && !referral.entryHidden) {
                NavigationRow(referralEntry(referral), onOpenReferral)
            }
        },
        onSecondaryAction = { sheetRequested.value = true },
    )
}

/** The referral code row: the bound code, or the entry's call to add one. */
fun referralEntry(state: DraftState): RowState {
    val status = state.status
    return if (status is Bound) {
        RowState(DraftRules.entryTitle, LiteralText(status.binding.code), false)
    } else {
        RowState(DraftRules.entryTitle, DraftRules.title, true)
    }
}

/**
 * The referral code page: the code field and its hint, or the bound code's details once bound. It loads the
 * account's referral status when shown; confirm sends the code.
 */
@Composable
fun ReferralScreen(viewModel: ControllerViewModel, onBack: () -> Unit) {
    val state by viewModel.tokenStore.uiState.collectAsState()
    val draft = rememberSaveable { mutableStateOf("") }
    LaunchedEffect(viewModel) { viewModel.loadReferral() }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Palette.background).verticalScroll(rememberScrollState()).padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PaymentSheets.ShowCancelButton(onBack)
            Text(
                DraftRules.title.resolve(),
                modifier = Modifier.padding(start = 8.dp).semantics { heading() },
                color = Palette.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        DraftScreen(
            state,
            draft.value,
            onDraftChange = { draft.value = it; viewModel.tokenStore.clearError() },
            onConfirm = { viewModel.redeemReferral(draft.value) },
        )
    }
}

/** The purchase screen's state from the controller's: [sheetRequested] builds the payment sheet. */
internal fun purchaseStateOf(ui: ControllerUiState, sheetRequested: Boolean): PurchaseState {
    val commerce = ui.commerce
    val purchase = ui.mobilePurchase
    // Before the catalog is applied to the purchase, the plans are the catalog's for the current provider.
    val products = purchase.products.ifEmpty { commerce.products.filter { it.provider == purchase.provider } }
    val member = commerce.entitlementStatus == EntitlementStatus.ACTIVE || commerce.entitlementStatus == EntitlementStatus.GRACE
    val account = if (commerce.phase == CommercePhase.READY) {
        OptionItem(member, PlanHelper.planNameLabel, commerce.title, null, commerce.detail)
    } else {
        null
    }
    val attempt = purchase.buildAttempt()
    return PurchaseState(
        account = account,
        plans = products.map { planCard(it, products) },
        selectedPlanId = purchase.selectedProviderProductId,
        plansEnabled = purchase.available && !purchase.isInProgress,
        // No purchase while none can start: the catalog is not offered, or the plan has no valid price.
        purchase = if (purchase.isPurchasable) InfoItem(PlanHelper.actionLabel, !purchase.isInProgress) else null,
        paymentSheet = if (sheetRequested && attempt != null) paymentSheet(purchase.provider, attempt) else null,
        error = if (commerce.phase == CommercePhase.FAILED) commerce.detail ?: commerce.title else null,
        showRestore = ui.subscriptions.subscriptionItems.isNotEmpty(),
    )
}

/** A plan card: the product's name, its period, its price (a plain amount when the currency is not known). */
internal fun planCard(product: MobileCommerceProduct, products: List<MobileCommerceProduct>): PlanCard {
    val period = SubscriptionPeriods.periodOf(product)
    val price = runCatching { MoneyAmount(product.amountMinor, product.currency, false) as LabelProvider }
        .getOrElse { LiteralText(BigDecimal.valueOf(product.amountMinor, 2).toPlainString()) }
    val monthly = products.firstOrNull { it.provider == product.provider && SubscriptionPeriods.periodOf(it) == "monthly-auto" }
    val savings = if (period == "annual" && monthly != null) {
        savingsOf(monthly.amountMinor, product.currency, product.amountMinor)
    } else {
        null
    }
    return PlanCard(
        id = product.providerProductId,
        title = LiteralText(product.displayName),
        subtitle = period?.let { PlanHelper.planSubtitle(it, downgraded = false) },
        price = price,
        priceDetail = savings?.let { ResourceText(2131690556, listOf(it.saved)) },
        footnote = null,
        recommended = period == "annual",
        discount = savings?.let { PlanDiscount(it.percent) },
    )
}

/** The payment sheet for the purchase [attempt]: both payment providers, [provider] selected. */
internal fun paymentSheet(provider: String, attempt: app.commerce.PurchaseAttempt): SheetModel? = runCatching {
    val product = attempt.product ?: return null
    val price = attempt.price ?: return null
    SheetModel(
        ResourceText(R.string.membership_plan_name, listOf(product.displayName)),
        PlanHelper.footerLabel,
        MoneyAmount(price.amountMinor, price.currency, false),
        arrayListOf(
            PaymentOption("wechat-app-pay", ResourceText(R.string.membership_wechat_pay), provider == "wechat-app-pay"),
            PaymentOption("alipay-app-pay", ResourceText(R.string.membership_alipay), provider == "alipay-app-pay"),
        ),
        true,
        PlanHelper.actionLabel,
        true,
        attempt,
    )
}.getOrNull()

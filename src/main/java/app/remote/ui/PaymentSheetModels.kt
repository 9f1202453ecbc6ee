package app.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.remote.theme.Palette
import app.ui.ThemeColors
import com.obdavan.remote.controller.R

// The names PaymentSheets' screen, sheet and cards read. The payment sheet and its payment options are the
// membership's own value types (ActionInvoker kind 3 hands ShowSheet a MembershipPaymentSheet, TaskRunner kind 17 a
// MembershipPaymentMethod); the properties below are the names PaymentSheets gives their fields, in field order.

/** The payment sheet (PaymentSheets.ShowSheet): the plan, its terms, the price, the payment options and confirm. */
typealias SheetModel = MembershipPaymentSheet

internal val SheetModel.title: LabelProvider get() = product
internal val SheetModel.subtitle: LabelProvider get() = terms
internal val SheetModel.price: LabelProvider get() = amount
@Suppress("UNCHECKED_CAST")
internal val SheetModel.options: List<PaymentOption> get() = methods as List<PaymentOption>
internal val SheetModel.optionsEnabled: Boolean get() = canChangeMethod
internal val SheetModel.canConfirm: Boolean get() = confirmEnabled
internal val SheetModel.confirmLabel: LabelProvider get() = confirm

/** One payment option of the sheet: its id is the payment provider ("wechat-app-pay", "alipay-app-pay"). */
typealias PaymentOption = MembershipPaymentMethod

internal val PaymentOption.id: String get() = provider
internal val PaymentOption.name: LabelProvider get() = label

/** The documents the purchase screen links to (ShowTermsText, ShowTermsFooter); [titleRes] is the link's text. */
enum class Provider(private val title: Int, internal val body: Int) {
    TERMS(R.string.membership_terms_title, R.string.membership_terms_body),
    PRIVACY(R.string.membership_privacy_title, R.string.membership_privacy_body);

    fun titleRes(): Int = title
}

/** The purchase screen's colours (PaymentSheets.colors), from the app's palette. */
object Colors {
    val accent: Color = ThemeColors.accent
    val accentPressed: Color = ThemeColors.keyBarPressed
    val onAccent: Color = Color.White
    val handle: Color = ThemeColors.outline
    val scrim: Color = Color.Black.copy(alpha = 0.5f)
    val mutedText: Color = ThemeColors.mutedText
    val outline: Color = ThemeColors.outline
    val cardBackground: Color = ThemeColors.cardBackground
    val panelBackground: Color = ThemeColors.panel

    /** The provider marks: Alipay blue, WeChat Pay green. */
    val alipayIconBackground: Color = Color(0xFF1677FF)
    val providerIconBackground: Color = Color(0xFF07C160)
}

/** Fill and border of a selectable card (plan card, payment option), from MembershipSelectionStyleFactory. */
internal class SelectionStyle(val background: Color, val borderWidth: Dp, val borderColor: Color) {
    companion object {
        fun of(selected: Boolean): SelectionStyle {
            val style = MembershipSelectionStyleFactory.createStyle(selected)
            return SelectionStyle(Color(style.fill.toULong()), style.strokeWidth.dp, Color(style.stroke.toULong()))
        }
    }
}

/** A plan's discount against paying by the month. */
data class PlanDiscount(val percent: Int)

/** One plan card (PaymentSheets.ShowPlanCard); [id] is the product's providerProductId. */
data class PlanCard(
    val id: String,
    val title: LabelProvider,
    val subtitle: LabelProvider?,
    val price: LabelProvider,
    val priceDetail: LabelProvider?,
    val footnote: LabelProvider?,
    val recommended: Boolean,
    val discount: PlanDiscount?,
)

/** The account's current membership card (PaymentSheets.ShowOptionItem). */
data class OptionItem(
    val isCurrent: Boolean,
    val title: LabelProvider,
    val status: LabelProvider,
    val price: LabelProvider?,
    val note: LabelProvider?,
)

/** The purchase button (PaymentSheets.ShowInfoRow). */
data class InfoItem(val label: LabelProvider, val enabled: Boolean)

/** The purchase screen's title and subtitle. */
internal data class ScreenTexts(val title: ActionItem, val subtitle: ActionItem)

/**
 * What the purchase screen shows (PaymentSheets.show): the account's membership, the plans and the one
 * selected, the purchase button (null while no purchase can start), the payment sheet once the user asks for it, and
 * the commerce error, if any.
 */
data class PurchaseState(
    val account: OptionItem?,
    val plans: List<PlanCard>,
    val selectedPlanId: String?,
    val plansEnabled: Boolean,
    val purchase: InfoItem?,
    val paymentSheet: SheetModel?,
    val error: ActionItem?,
    val showRestore: Boolean,
)

/** The texts of the purchase screen and its sheet. */
internal object PaywallStrings {
    val sheetTitle = ResourceText(R.string.membership_sheet_title)
    val restoreLabel = PlanHelper.secondaryActionLabel
    val recommendedBadge = ResourceText(R.string.membership_recommended)
    val priceLabel = ResourceText(R.string.membership_price_label)
    val proFeaturesTitle = ResourceText(R.string.membership_pro_features)
    val featuresTitle = PlanHelper.benefitsLabel
    val featuresFootnote = PlanHelper.noticeLabel
    val headerSubtitle = PROMO_DETAIL

    /** The plan's benefits: PlanHelper's rows, the included ones highlighted. */
    fun features(): List<PlanRow> = PlanHelper.buildOptions()
}

internal val PlanRow.title: LabelProvider get() = label
internal val PlanRow.highlighted: Boolean get() = included

/** The dialog of a linked document (the purchase screen's terms and privacy links). */
@Composable
internal fun ProviderDialog(document: Provider, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(2131689687)) } },
        title = { Text(stringResource(document.titleRes())) },
        text = { Text(stringResource(document.body)) },
    )
}

/**
 * The purchase screen's scrolling body (PaymentSheets.show): back and title, the account's membership (with the
 * checkout's [message]), the commerce error and its retry, the benefits, the plan cards, the purchase button, the
 * caller's [extraContent] and the documents. The purchase button opens the payment sheet when there is one, else asks
 * for it ([onSecondaryAction]).
 */
@Composable
internal fun PurchaseScreenBody(
    scope: BoxWithConstraintsScope,
    extraContent: @Composable ColumnScope.() -> Unit,
    onBack: () -> Unit,
    state: PurchaseState,
    account: OptionItem?,
    message: ActionItem?,
    onRefreshStatus: () -> Unit,
    onSecondaryAction: () -> Unit,
    texts: ScreenTexts,
    onSelect: (String) -> Unit,
    showSheet: MutableState<Boolean>,
    onPurchase: (String) -> Unit,
    onRefreshPayment: () -> Unit,
    openDocument: MutableState<Provider?>,
) {
    // Wide screens keep the column at a readable width.
    val horizontal = if (scope.maxWidth > 640.dp) (scope.maxWidth - 600.dp) / 2 else 20.dp
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = horizontal, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PaymentSheets.ShowCancelButton(onBack)
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(
                    texts.title.resolve(),
                    modifier = Modifier.semantics { heading() },
                    color = Palette.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(texts.subtitle.resolve(), color = Palette.textSecondary, fontSize = 13.sp)
            }
        }
        if (account != null) {
            PaymentSheets.ShowOptionItem(account, message)
        } else if (message != null) {
            Text(message.resolve(), color = Palette.attention, fontSize = 13.sp)
        }
        val error = state.error
        if (error != null) {
            Text(error.resolve(), color = Palette.attention, fontSize = 13.sp)
            TextButton(onClick = onRefreshStatus) { Text(stringResource(R.string.membership_retry)) }
        }
        PaymentSheets.ShowPlanList(showHeader = true, detailed = false)
        for (plan in state.plans) {
            PaymentSheets.ShowPlanCard(plan, plan.id == state.selectedPlanId, state.plansEnabled) { onSelect(plan.id) }
        }
        val purchase = state.purchase
        if (purchase != null) {
            PaymentSheets.ShowInfoRow(purchase) {
                if (state.paymentSheet != null) showSheet.value = true else onSecondaryAction()
            }
        }
        extraContent()
        PaymentSheets.ShowTermsFooter(state.showRestore, onRefreshPayment) { openDocument.value = it }
    }
}

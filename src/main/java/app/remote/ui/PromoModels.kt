package app.remote.ui

import app.commerce.CommercePhase
import app.commerce.EntitlementStatus
import app.commerce.MobileCommerceProduct
import app.remote.billing.PromoCopyText
import java.util.Locale

// The names OfferFactory builds the membership promo from.

/** A yearly plan's savings against twelve monthly payments. */
typealias Savings = MembershipAnnualSaving

/** The yearly total of [Savings]. */
internal val Savings.yearlyTotal: MoneyText get() = yearly

/** An amount of money in minor units. */
internal typealias MoneyText = MoneyAmount

internal val MoneyText.amount: Long get() = amountMinor
internal val MoneyText.currency: String get() = currencyCode
internal fun MoneyText.format(locale: Locale): String = formatForLocale(locale)

/** A label that shows its text unchanged. */
internal typealias PlainText = LiteralText

/** Billing period of a plan, as the promo tells it from the product's names. */
enum class BillingPeriod { MONTH, YEAR }

/** The store market: only the first has a payment channel for the promo (OfferFactory.channelPromo). */
enum class Market {
    MAINLAND,
    OTHER;

    companion object {
        /** Guess: the mainland market when the default locale is in China. */
        fun current(): Market = if (Locale.getDefault().country == "CN") MAINLAND else OTHER
    }
}

/** A payment channel's plans, its label and the yearly savings they give. */
internal data class ChannelOffer(
    val plans: List<MobileCommerceProduct>,
    val channelLabel: TextRes,
    val savings: Savings?,
)

/**
 * The account's membership as the promo sees it (OfferFactory.promoFor, by ordinal): nothing known, signed out, still
 * loading, free with the catalog, free with an offer, then member, in grace and pending. The names are a guess from
 * what promoFor does with each.
 */
enum class MembershipState { UNKNOWN, SIGNED_OUT, LOADING, FREE, OFFER, MEMBER, GRACE, PENDING }

// The catalog product under the names the promo uses.
internal val MobileCommerceProduct.productId: String get() = providerProductId
internal val MobileCommerceProduct.title: String get() = displayName
internal val MobileCommerceProduct.description: String get() = planId
internal val MobileCommerceProduct.channel: String get() = provider
internal val MobileCommerceProduct.scope: String get() = entitlementCode
internal val MobileCommerceProduct.amount: Long get() = amountMinor

/** A headline that already carries the saving makes the separate savings line redundant. */
internal val PromoCopyText.hidesSavings: Boolean get() = headlineCarriesSaving

/** The copy's action line, shown as the promo's footer. */
internal val PromoCopyText.footer: String get() = action

/**
 * The main list's membership promo for the controller's state (OfferFactory.promoFor): hidden for members, a plain
 * invitation while signed out, the catalog's yearly saving for a free account, the campaign's offer while one runs;
 * [previous] stays while the membership loads.
 */
internal fun membershipPromoOf(ui: ControllerUiState, previous: MembershipPromo = MembershipPromo.HIDDEN): MembershipPromo {
    val commerce = ui.commerce
    val state = when {
        ui.accountMode != "signed-in" -> MembershipState.SIGNED_OUT
        commerce.phase == CommercePhase.IDLE -> MembershipState.LOADING
        commerce.phase != CommercePhase.READY -> MembershipState.UNKNOWN
        commerce.entitlementStatus == EntitlementStatus.ACTIVE -> MembershipState.MEMBER
        commerce.entitlementStatus == EntitlementStatus.GRACE -> MembershipState.GRACE
        commerce.entitlementStatus == EntitlementStatus.PENDING -> MembershipState.PENDING
        ui.membershipCampaign != null -> MembershipState.OFFER
        else -> MembershipState.FREE
    }
    val products = ui.membershipCatalog.ifEmpty { commerce.products }
    return promoFor(
        state,
        offerAvailable = ui.membershipCampaign != null,
        savings = savingsFor(products),
        previous = previous,
        catalogProducts = products,
        visible = true,
        copy = ui.membershipPromoCopy,
    )
}

/*
 * Builds the membership promo from the product catalog and promo copy. promoFor picks a hidden,
 * previous, view or offer promo by membership state ordinal. channelPromo keeps the pro products
 * of one payment channel, checks that they form one monthly and/or one yearly plan with
 * formattable prices, and gets savings through savingsFor and savingsOf. promoTexts and
 * resolveCopy turn the savings into headline, savings line and footer for the Chinese and English
 * slots, falling back to the default copy.
 */
package app.remote.ui

import app.remote.billing.Language
import app.commerce.MembershipPromoCopy
import app.commerce.MobileCommerceProduct
import app.remote.billing.PromoCopyText
import app.remote.billing.PromoPriceArgs
import app.remote.billing.isSupportedPlan
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

@JvmField
val PROMO_NOTES: Set<ResourceText> = setOf(ResourceText(2131689606), ResourceText(2131689632))

@JvmField
val PROMO_HEADER = ResourceText(2131689648)

@JvmField
val PROMO_DETAIL = ResourceText(2131689673)

@JvmField
val DEFAULT_FOOTER = ResourceText(2131690418)

// Recognises plan ids, titles and descriptions of monthly subscriptions.
@JvmField
val MONTHLY_PATTERN = Regex(
    "\u5305\u6708|\u6708\u4ed8|\u6309\u6708|\u6708\u5ea6|\u6bcf\u6708|(^|[^a-z])month(ly)?([^a-z]|$)",
    RegexOption.IGNORE_CASE,
)

// Recognises plan ids, titles and descriptions of yearly subscriptions.
@JvmField
val YEARLY_PATTERN = Regex(
    "\u5305\u5e74|\u5e74\u4ed8|\u6309\u5e74|\u5e74\u5ea6|\u6bcf\u5e74|(^|[^a-z])(year(ly)?|annual(ly)?)([^a-z]|$)",
    RegexOption.IGNORE_CASE,
)

/** Savings of a yearly plan against twelve monthly payments, or null when there are none worth showing. */
fun savingsOf(monthlyAmount: Long, currency: String, yearlyAmount: Long): Savings? {
    // Returns null for a non-positive monthly price, an overflowing product, a yearly price not
    // strictly between one and twelve monthly payments, a percent below 1, or a price that
    // MoneyText cannot build.
    if (monthlyAmount <= 0L) return null
    val annualizedMonthly = runCatching { Math.multiplyExact(monthlyAmount, 12L) }.getOrNull() ?: return null
    if (yearlyAmount <= monthlyAmount || yearlyAmount >= annualizedMonthly) return null
    val saved = annualizedMonthly - yearlyAmount
    val scaled = runCatching { Math.multiplyExact(saved, 100L) }.getOrNull() ?: return null
    // Integer division rounds down: monthly 3000 and yearly 30000 give annualized 36000, saved
    // 6000 and percent 600000 / 36000 = 16.
    val percent = (scaled / annualizedMonthly).toInt()
    if (percent < 1) return null
    val yearlyPrice = runCatching { MoneyText(yearlyAmount, currency, false) }.getOrNull() ?: return null
    val monthlyPrice = runCatching { MoneyText(monthlyAmount, currency, false) }.getOrNull() ?: return null
    return Savings(
        percent,
        yearlyPrice,
        monthlyPrice,
        MoneyText(yearlyAmount, currency, true),
        MoneyText(annualizedMonthly, currency, true),
        MoneyText(saved, currency, true),
    )
}

/**
 * Savings need exactly one monthly and one yearly pro price in the same currency; anything else
 * gives null.
 */
fun savingsFor(products: List<MobileCommerceProduct>): Savings? {
    val monthly = singlePlan(proProducts(products), BillingPeriod.MONTH) ?: return null
    val currency = monthly.currency
    val yearly = singlePlan(proProducts(products), BillingPeriod.YEAR)
    if (yearly == null || currency != yearly.currency) return null
    return savingsOf(monthly.amount, currency, yearly.amount)
}

fun channelPromo(
    products: List<MobileCommerceProduct>,
    market: Market,
    copy: MembershipPromoCopy,
): MembershipPromo {
    // Only the first market ordinal has a payment channel; the second always falls back to the
    // view promo.
    val channels: List<Pair<String, TextRes>> = when (market.ordinal) {
        0 -> listOf("wechat-app-pay" to ResourceText(2131690419))
        1 -> emptyList()
        else -> throw NoWhenBranchMatchedException()
    }

    var offer: ChannelOffer? = null
    channels@ for ((channel, label) in channels) {
        // Deduplicating by period, currency and price makes a plan listed twice count once, so at
        // most one monthly and one yearly candidate may remain.
        val candidates = proProducts(products)
            .filter { it.channel == channel && it.scope == "personal" && it.amount > 0L && billingPeriodOf(it) != null }
            .distinctBy { listOf(billingPeriodOf(it), it.currency, it.amount) }
        if (candidates.isEmpty() || candidates.size > 2) continue

        if (candidates.map { it.currency }.toSet().size != 1) continue

        val plans = listOfNotNull(singlePlan(candidates, BillingPeriod.MONTH), singlePlan(candidates, BillingPeriod.YEAR))
        // Requiring as many plans as candidates rejects two different prices for one period, since
        // singlePlan then returns null for that period.
        if (plans.isEmpty() || plans.size != candidates.size) continue

        // Skip the channel when any plan's price cannot be formatted.
        for (plan in plans) {
            // Uses the Simplified Chinese currency format; an unknown currency code makes
            // Currency.getInstance throw, which skips the channel.
            val formatted = runCatching {
                val locale = Locale.SIMPLIFIED_CHINESE
                val currencyInstance = NumberFormat.getCurrencyInstance(locale)
                currencyInstance.currency = Currency.getInstance(plan.currency)
                currencyInstance.format(BigDecimal.valueOf(plan.amount, 2))
            }
            if (formatted.isFailure) continue@channels
        }

        offer = ChannelOffer(plans, label, savingsFor(plans))
        break
    }

    if (offer == null) return viewPromo(copy)
    // A channel with a single period has no savings and so produces the plain view promo.
    val savings = offer.savings ?: return viewPromo(copy)
    val (headline, savingsLine) = promoTexts(savings, copy)
    return MembershipPromo(
        PromoMode.VIEW,
        headline,
        savingsLine,
        ResourceText(2131690400, listOf(savings.yearlyPrice, savings.monthlyPrice)),
        DEFAULT_FOOTER,
        ResourceText(2131690410, listOf(offer.channelLabel)),
    )
}

fun viewPromo(copy: MembershipPromoCopy): MembershipPromo =
    MembershipPromo(PromoMode.VIEW, promoTexts(null, copy).first, null, null, DEFAULT_FOOTER, null)

/**
 * A product that matches both patterns or neither has no period, e.g. a title mentioning both
 * month and year.
 */
fun billingPeriodOf(product: MobileCommerceProduct): BillingPeriod? {
    val texts = listOf(product.productId, product.title, product.description)
    val monthly = texts.any { MONTHLY_PATTERN.containsMatchIn(it) }
    val yearly = texts.any { YEARLY_PATTERN.containsMatchIn(it) }
    return when {
        monthly && !yearly -> BillingPeriod.MONTH
        yearly && !monthly -> BillingPeriod.YEAR
        else -> null
    }
}

/**
 * Products whose id starts with flagship are excluded; the rest must also pass isSupportedPlan.
 */
fun proProducts(products: List<MobileCommerceProduct>): ArrayList<MobileCommerceProduct> =
    products.filterTo(ArrayList()) { product ->
        val tier = if (product.productId.startsWith("flagship")) "flagship" else "pro"
        tier == "pro" && isSupportedPlan(product)
    }

fun promoFor(
    state: MembershipState,
    offerAvailable: Boolean,
    savings: Savings?,
    previous: MembershipPromo,
    catalogProducts: List<MobileCommerceProduct>,
    market: Market = Market.current(),
    visible: Boolean,
    copy: MembershipPromoCopy,
    ignoreCatalog: Boolean = false,
): MembershipPromo {
    // Visibility is checked first, so a hidden promo wins over every state.
    if (!visible) return MembershipPromo.HIDDEN
    if (ignoreCatalog) {
        // The recursive call drops savings and the catalog and leaves ignoreCatalog false, so it
        // recurses only once; with an empty catalog, channelPromo finds no channel and returns the
        // view promo.
        return promoFor(state, offerAvailable, null, previous, emptyList(), market, visible, copy)
    }
    return when (state.ordinal) {
        // These four ordinals hide the promo; ordinal 2 keeps the previous promo unchanged.
        0, 5, 6, 7 -> MembershipPromo.HIDDEN
        1 -> viewPromo(copy)
        2 -> previous
        3 -> channelPromo(catalogProducts, market, copy)
        4 -> {
            // Without an available offer, ordinal 4 behaves like ordinal 3.
            if (!offerAvailable) return channelPromo(catalogProducts, market, copy)
            val (headline, savingsLine, footer) = promoTexts(savings, copy)
            val prices = if (savings != null) {
                ResourceText(2131690400, listOf(savings.yearlyPrice, savings.monthlyPrice))
            } else {
                null
            }
            MembershipPromo(PromoMode.OFFER, headline, savingsLine, prices, footer, null)
        }
        else -> throw NoWhenBranchMatchedException()
    }
}

/** Headline, savings line and footer in both languages. */
fun promoTexts(
    savings: Savings?,
    copy: MembershipPromoCopy,
): Triple<ByLanguageText, ByLanguageText?, ByLanguageText> {
    // Copy falls back from the given copy to the default copy with price arguments, then to the
    // default copy resolved without arguments, where !! throws if a language still has no text.
    val texts: Map<Language, PromoCopyText> = resolveCopy(savings, copy)
        ?: resolveCopy(savings, MembershipPromoCopy.DEFAULT)
        ?: Language.entries.associateWith { language -> MembershipPromoCopy.DEFAULT.resolve(language, null)!! }

    var savingsLine: ByLanguageText? = null
    if (savings != null) {
        // The savings line is dropped only when every language hides savings; a language that
        // hides them alone gets empty text in its slot.
        val savingsText: TextRes? = if (texts.values.all { it.hidesSavings }) {
            null
        } else {
            ResourceText(2131690413, listOf(savings.percent))
        }
        if (savingsText != null) {
            val zh = if (texts.getValue(Language.ZH_HANS).hidesSavings) PlainText("") else savingsText
            val en = if (texts.getValue(Language.EN).hidesSavings) PlainText("") else savingsText
            savingsLine = ByLanguageText(zh, en)
        }
    }

    val headline = ByLanguageText(
        PlainText(texts.getValue(Language.ZH_HANS).headline),
        PlainText(texts.getValue(Language.EN).headline),
    )
    val footer = ByLanguageText(
        PlainText(texts.getValue(Language.ZH_HANS).footer),
        PlainText(texts.getValue(Language.EN).footer),
    )
    return Triple(headline, savingsLine, footer)
}

/** Copy for every language, or null as soon as one language has none. */
fun resolveCopy(savings: Savings?, copy: MembershipPromoCopy): Map<Language, PromoCopyText>? {
    // The return inside the lambda exits resolveCopy itself, so one missing language makes the
    // whole result null.
    return Language.entries.associateWith { language ->
        val args = if (savings != null) {
            val locale = Locale.forLanguageTag(language.tag)
            val yearly = savings.yearlyTotal
            val yearlyText = yearly.format(locale)
            val currencyCode = yearly.currency
            // The monthly equivalent is the yearly total in minor units divided by twelve, rounded
            // up: 30000 gives floorDiv(30011, 12) = 2500, and 30001 gives 2501.
            val monthlyEquivalent = Math.floorDiv(yearly.amount + 11, 12L)
            Currency.getInstance(currencyCode)
            val currencyInstance = NumberFormat.getCurrencyInstance(locale)
            currencyInstance.currency = Currency.getInstance(currencyCode)
            // With zero minimum fraction digits, a whole amount prints without decimals; the
            // currency's default digits, at least zero, scale the minor-unit amount.
            currencyInstance.minimumFractionDigits = 0
            val fractionDigits = currencyInstance.currency.defaultFractionDigits.coerceAtLeast(0)
            val monthlyText = currencyInstance.format(BigDecimal.valueOf(monthlyEquivalent, fractionDigits))
            PromoPriceArgs(savings.percent, yearlyText, monthlyText)
        } else {
            null
        }
        copy.resolve(language, args) ?: return null
    }
}

/** The only positively priced plan of [period], counting plans with equal currency and price once. */
fun singlePlan(products: List<MobileCommerceProduct>, period: BillingPeriod): MobileCommerceProduct? =
    products
        .filter { it.amount > 0L && billingPeriodOf(it) == period }
        .distinctBy { it.currency to it.amount }
        .singleOrNull()

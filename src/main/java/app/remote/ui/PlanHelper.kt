/*
 * Turns subscription and entitlement data into the text shown for an account's plan: rows for the
 * comparison table, a status notice, per-period price options and a short expiry reminder.
 * resolveSubscriptionState and buildPlanCard follow the same order. They take an active store
 * subscription, drop it when isPastDeadline finds the entitlement outlasting its introductory
 * trial, and otherwise fall back to the commerce entitlement when its status is ACTIVE or GRACE.
 * Both find the billing period from the localized product first and classifyPeriod second. Both
 * ask PlanCatalog for an offer unless the provider is google-play. Dates are ISO-8601 strings read
 * with Instant.parse, mostly inside runCatching, so a bad date counts as expired or absent.
 */
package app.remote.ui

import app.account.AccountPlanCatalog
import app.account.PlanCatalog
import app.commerce.EntitlementStatus
import app.commerce.MobileCommercePresentation
import app.commerce.MobileCommerceProduct
import app.commerce.MobileSubscription
import app.commerce.SubscriptionPeriods
import com.obdavan.remote.controller.R
import java.time.Instant
import java.time.ZoneOffset

object PlanHelper {
    @JvmField
    val headerLabel = ResourceString(2131690578)

    @JvmField
    val summaryLabel = ResourceString(2131690541)

    init {
        listOf(ResourceString(2131690403), ResourceString(2131690411))
    }

    @JvmField
    val unavailableLabel = ResourceString(2131690573)

    @JvmField
    val noticeLabel = ResourceString(2131690543)

    /**
     * States treated as current; buildPlanCard repeats the same three values inline when it checks
     * the chosen state.
     */
    @JvmField
    val activeStatuses: Set<String> = setOf("active", "grace", "billing-retry")

    @JvmField
    val benefitsLabel = ResourceString(2131690495)

    @JvmField
    val planNameLabel = PlanCatalog.buildNameLabel(null)

    @JvmField
    val planBadgeLabel = PlanCatalog.proBadge

    @JvmField
    val detailLabel = ResourceString(2131690497)

    @JvmField
    val actionLabel = ResourceString(2131690501)

    @JvmField
    val secondaryActionLabel = ResourceString(2131690503)

    @JvmField
    val linkLabel = ResourceString(2131690502)

    @JvmField
    val footerLabel = ResourceString(2131690504)

    /**
     * Builds six comparison rows from the pro entry of planLimits; getValue throws if that entry
     * is missing. Only the fifth row is marked not included, and it pairs with unavailableLabel.
     */
    fun buildOptions(): List<PlanRow> {
        val pro = PlanCatalog.planLimits.getValue("pro")
        // With maxVideoHeight 2160 this gives "4K"; the second column always formats 1080 as
        // "1080p".
        val proText = formatResolution(pro.maxVideoHeight)
        val hosts = pro.maxHosts
        val terminals = pro.terminalsPerHost
        return listOf(
            PlanRow(ResourceString(2131690488, listOf(proText, PlanCatalog.fpsOptions.last())), ResourceString(2131690489, listOf(formatResolution(1080), 30)), included = true),
            PlanRow(ResourceString(2131690485), ResourceString(2131690486), included = true),
            PlanRow(PluralText(listOf(hosts), 2131558412, hosts), ResourceString(2131690484, listOf(200)), included = true),
            PlanRow(PluralText(listOf(terminals), 2131558413, terminals), ResourceString(2131690492, listOf(2)), included = true),
            PlanRow(ResourceString(2131690487), unavailableLabel, included = false),
            PlanRow(ResourceString(R.string.account_plan_comparison_file_upload), ResourceString(2131690491), included = true)
        )
    }

    /**
     * Returns the status notice, or null when nothing applies. Three tiers are tried in order: an
     * active, unexpired store subscription; then the commerce entitlement; then, only while
     * loading, a placeholder for plan code pro or flagship.
     */
    fun resolveSubscriptionState(
        subscriptions: List<MobileSubscription>,
        commerce: MobileCommercePresentation,
        planCatalog: AccountPlanCatalog,
        localizedProducts: List<MobileCommerceProduct>,
        entitlementPlanCode: String?,
        nowInstant: Instant,
        isLoading: Boolean,
    ): ResolvedSubscription? {
        // Keeps entries whose state is in activeStatuses and whose validUntil parses and lies
        // strictly after nowInstant; an unparsable date drops the entry.
        val active = subscriptions.filter {
            it.state in activeStatuses && runCatching { Instant.parse(it.validUntil) > nowInstant }.getOrDefault(false)
        }
        // Picks the latest validUntil. Parsing here cannot throw because the filter already parsed
        // each date, and on a tie the earlier entry is kept.
        val latest = if (active.isNotEmpty()) active.reduce { best, cur ->
            if (Instant.parse(best.validUntil) >= Instant.parse(cur.validUntil)) best else cur
        } else null

        // A trial superseded by a longer entitlement (see isPastDeadline) is skipped, so the
        // entitlement branch below describes the account instead.
        val latestEffective = latest?.takeIf { !isPastDeadline(it, commerce) }
        if (latestEffective != null) {
            val until = latestEffective.validUntil
            val pid = latestEffective.providerProductId
            val trial = latestEffective.provider
            val localizedProduct = localizedProducts.firstOrNull { it.providerProductId == pid }
            // The localized product's own period wins; if that product is missing or periodOf
            // returns null, the period is classified from the product id alone.
            val period = if (localizedProduct != null) SubscriptionPeriods.periodOf(localizedProduct) ?: SubscriptionPeriods.classifyPeriod(pid, "", "") else SubscriptionPeriods.classifyPeriod(pid, "", "")
            // No offer is looked up for google-play, so its notice carries no offer amount.
            val providerKey = trial.takeIf { it != "google-play" }
            val offer = providerKey?.let { key -> period?.let { PlanCatalog.findProOffer(planCatalog, key, it) } }
            val canClear = setOf("apple-app-store", "google-play").contains(trial)
            // For the two store providers a missing autoRenewEnabled stays null; for any other
            // provider it becomes false.
            val autoRenew = latestEffective.autoRenewEnabled ?: if (canClear) null else false
            val isIntroActive = latestEffective.introductoryTrial

            return ResolvedSubscription(
                notice = PlanCatalog.buildPlanStatus(latestEffective.state, autoRenew, until, isIntroActive, nowInstant, offer?.let { PlanCatalog.offerAmountText(it) }, period?.let { planSubtitle(it, downgraded = false) }, canClear),
                latest = latestEffective,
                period = period,
                until = until,
            )
        }

        val entExpires = commerce.validUntil
        // Used when no subscription qualifies. An ACTIVE or GRACE entitlement whose validUntil is
        // still ahead is reported as state active without auto-renew, even in GRACE.
        if (entExpires != null && commerce.entitlementStatus in setOf(EntitlementStatus.ACTIVE, EntitlementStatus.GRACE)) {
            val stillValid = runCatching { Instant.parse(entExpires) > nowInstant }.getOrDefault(false)
            if (stillValid) {
                return ResolvedSubscription(
                    notice = PlanCatalog.buildPlanStatus(state = "active", autoRenew = false, validUntil = commerce.validUntil, isTrial = false, now = nowInstant, storeManaged = false),
                    latest = null,
                    period = null,
                    until = entExpires,
                )
            }
        }

        // Only while isLoading, and only for plan code pro or flagship, a notice with no state or
        // dates is returned; otherwise the result is null.
        val experiencingPro = isLoading && (entitlementPlanCode == "pro" || entitlementPlanCode == "flagship")
        return if (experiencingPro) ResolvedSubscription(PlanCatalog.buildPlanStatus(state = null, autoRenew = null, validUntil = null, isTrial = false, now = nowInstant), null, null, null) else null
    }

    /**
     * Only annual and monthly-auto have subtitles. downgraded switches the monthly text, and
     * resolveSubscriptionState always passes false.
     */
    fun planSubtitle(period: String, downgraded: Boolean): ResourceString? {
        return when (period) {
            "annual" -> ResourceString(2131690477)
            "monthly-auto" -> if (downgraded) ResourceString(2131690521) else ResourceString(2131690520)
            else -> null
        }
    }

    /**
     * Returns null for any other period, and also if building the option throws, since runCatching
     * wraps the whole when.
     */
    fun buildPriceOption(priceMicros: Long, period: String, currency: String): PriceOption? {
        val perMonth = ResourceString(2131690519)
        return runCatching {
            when (period) {
                "annual" -> {
                    val title = PluralText(listOf(12), 2131558414, 12)
                    // Divides the yearly micros by 12 and rounds; for example, 119990000 gives
                    // 9999166.67, which rounds to 9999167 per month.
                    val monthly = Math.round(priceMicros / 12.0)
                    PriceOption(
                        months = 12,
                        title = title,
                        price = ResourceString(2131690535, listOf(MoneyAmount(monthly, currency, true), perMonth)),
                        detail = ResourceString(2131690532, listOf(MoneyAmount(priceMicros, currency, true))),
                    )
                }
                "monthly-auto" -> PriceOption(
                    months = 1,
                    title = PluralText(listOf(1), 2131558414, 1),
                    price = ResourceString(2131690535, listOf(MoneyAmount(priceMicros, currency, true), perMonth)),
                    detail = null,
                )
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Tries the option whose product id matches, then the first recommended option, then the first
     * option. A match whose key is null falls through to the next step, and an empty list gives
     * null.
     */
    fun findLabel(productId: String, options: List<MembershipPurchaseOption>): String? {
        options.firstOrNull { it.product?.providerProductId == productId }?.key?.let { return it }
        val recommended = options.firstOrNull { it.recommended }
        if (recommended != null) return recommended.key
        return options.firstOrNull()?.key
    }

    /**
     * The thresholds use >=: 2160 and above is 4K, 1440 to 2159 is 2K, and any other height such
     * as 1080 becomes "1080p".
     */
    fun formatResolution(height: Int): String = when {
        height >= 2160 -> "4K"
        height >= 1440 -> "2K"
        else -> "${height}p"
    }

    /**
     * True only when a non-Apple introductory-trial subscription is outlived by an ACTIVE or GRACE
     * entitlement. For example, a trial valid until T and an entitlement valid until T plus one
     * day gives true.
     */
    fun isPastDeadline(
        entitlement: MobileSubscription,
        commerce: MobileCommercePresentation,
    ): Boolean {
        if (!entitlement.introductoryTrial || entitlement.provider == "apple-app-store") return false
        val entActive = commerce.entitlementStatus in setOf(EntitlementStatus.ACTIVE, EntitlementStatus.GRACE)
        // A missing date, an inactive entitlement or an unparsable date below makes the result
        // false.
        val entExpires = commerce.validUntil?.takeIf { entActive } ?: return false
        val entInstant = runCatching { Instant.parse(entExpires) }.getOrNull() ?: return false
        val trialInstant = runCatching { Instant.parse(entitlement.validUntil) }.getOrNull() ?: return false
        return entInstant > trialInstant
    }

    /**
     * Returns a reminder label only when the chosen subscription or entitlement expires within the
     * notice window; otherwise the result is null.
     */
    fun buildPlanCard(
        subscriptions: List<MobileSubscription>,
        commerce: MobileCommercePresentation,
        planCatalog: AccountPlanCatalog,
        products: List<MobileCommerceProduct>,
        now: Instant,
    ): LabelProvider? {
        val entitlementStatus = commerce.entitlementStatus
        val entExpires = commerce.validUntil
        // Prefer the subscription with the latest validUntil.
        val best = subscriptions.filter { it.state in activeStatuses }
            .maxByOrNull { runCatching { Instant.parse(it.validUntil) }.getOrDefault(Instant.EPOCH) }
        // Unlike resolveSubscriptionState, the best entry is chosen without checking that it is
        // still unexpired. An unparsable date ranks as EPOCH, so it loses to any later date.
        val trialExpired = best?.let { isPastDeadline(it, commerce) } ?: false
        val effectiveSub = if (trialExpired) null else best
        val sub = if (effectiveSub != null) {
            Quad(
                effectiveSub.state,
                effectiveSub.autoRenewEnabled,
                effectiveSub.validUntil,
                effectiveSub.providerProductId,
            )
        } else {
            if (entExpires == null) return null
            if (entitlementStatus !in setOf(EntitlementStatus.ACTIVE, EntitlementStatus.GRACE)) return null
            // The fallback has no auto-renew flag or product id, so period and offer end up null
            // and the non-renewing templates are used.
            val fallbackState = if (entitlementStatus == EntitlementStatus.GRACE) "grace" else "active"
            Quad(fallbackState, null, entExpires, null)
        }
        // Always false for the entitlement fallback, since effectiveSub is null there.
        val isTrial = effectiveSub?.introductoryTrial == true
        val period = sub.productId?.let { product ->
            val localizedProduct = products.firstOrNull { it.providerProductId == product }
            if (localizedProduct != null) SubscriptionPeriods.periodOf(localizedProduct) ?: SubscriptionPeriods.classifyPeriod(product, "", "") else SubscriptionPeriods.classifyPeriod(product, "", "")
        }
        // An empty provider from the fallback passes the google-play check, but period is null
        // then, so no offer is looked up.
        val offer = (effectiveSub?.provider ?: "")
            .takeIf { it != "google-play" }
            ?.let { key -> period?.let { PlanCatalog.findProOffer(planCatalog, key, it) } }
        val priceLabel: LabelProvider? = offer?.let { PlanCatalog.offerAmountText(it) }
        // An unparsable expiry date hides the card.
        val expiresMs = runCatching { Instant.parse(sub.until).toEpochMilli() }.getOrNull() ?: return null
        val nowMs = now.toEpochMilli()
        // Notice window: 5 days for trials, 7 days otherwise.
        val windowMs = (if (isTrial) 5 else 7) * 86400000L
        // Shows only when expiry falls in (now, now + window]. A trial expiring in exactly 5 days
        // (432000000 ms) still shows; one expiring in 6 days does not.
        if (expiresMs <= nowMs || expiresMs - nowMs > windowMs) return null
        if (!setOf("active", "grace", "billing-retry").contains(sub.state)) return null
        // The date is paired with a fixed UTC+08:00 offset rather than the device zone.
        val date = DateTimeValue(Instant.ofEpochMilli(expiresMs), ZoneOffset.ofHours(8), 2131690508)
        // A price label equal to an empty LiteralText counts as absent, which selects the template
        // variant without a price argument.
        val priceLabelOrNull = if (priceLabel == null || priceLabel == LiteralText("")) null else priceLabel
        // Each of the four cases (renewing trial, other trial, renewing paid, other paid) has a
        // with-price and a without-price template, so args holds one or two values to match.
        val template = when {
            isTrial && sub.autoRenew == true -> if (priceLabelOrNull == null) 2131690551 else 2131690552
            isTrial -> if (priceLabelOrNull == null) 2131690553 else 2131690554
            sub.autoRenew == true -> if (priceLabelOrNull == null) 2131690547 else 2131690548
            else -> if (priceLabelOrNull == null) 2131690549 else 2131690550
        }
        val args = listOfNotNull(date, priceLabelOrNull)
        val rendered: LabelProvider = ResourceString(template, args)
        return rendered.takeIf { it != LiteralText("") }
    }
}

package app.commerce

internal object SubscriptionPeriods {

    private val MONTHLY_PATTERN = Regex(
        "包月|月付|按月|月度|每月|(^|[^a-z])month(ly)?([^a-z]|$)",
        RegexOption.IGNORE_CASE,
    )

    private val YEARLY_PATTERN = Regex(
        "包年|年付|按年|年度|每年|(^|[^a-z])(year(ly)?|annual(ly)?)([^a-z]|$)",
        RegexOption.IGNORE_CASE,
    )

    private val SINGLE_MONTH_PATTERN = Regex("单月|month-once|monthly-once|single-month", RegexOption.IGNORE_CASE)

    /**
     * Classifies a product's billing period from its id and name hints: "monthly-once" for
     * ".month" ids and single-month hints, "annual" when only yearly hints match,
     * "monthly-auto" when only monthly hints match, and null otherwise.
     */
    fun classifyPeriod(
        providerProductId: String,
        planId: String?,
        displayName: String?,
    ): String? {
        // The ".month" suffix decides the period before any hint is checked.
        if (providerProductId.endsWith(".month")) return "monthly-once"
        val hints = listOf(planId, providerProductId, displayName)
        // Single-month hints are checked first because "monthly-once" would also match
        // MONTHLY_PATTERN.
        if (hints.any { it?.contains(SINGLE_MONTH_PATTERN) == true }) return "monthly-once"
        val monthly = hints.any { it?.contains(MONTHLY_PATTERN) == true }
        val yearly = hints.any { it?.contains(YEARLY_PATTERN) == true }
        return when {
            // When both monthly and yearly hints match, or neither does, the period is unknown
            // (null).
            yearly && !monthly -> "annual"
            monthly && !yearly -> "monthly-auto"
            else -> null
        }
    }

    /**
     * A null hint is treated as empty and never matches.
     */
    private fun String?.contains(pattern: Regex): Boolean = pattern.containsMatchIn(this.orEmpty())

    /** Period of a catalogue product, classified from its names. Null when unrecognised. */
    fun periodOf(product: MobileCommerceProduct): String? =
        classifyPeriod(product.providerProductId, product.planId, product.displayName)

    /**
     * Picks the catalogue entry that can replace `previous`: products of `provider` with the
     * same entitlement, tier and currency, priced above zero, swappable, and with the same
     * billing period. The single entry with the previous product id wins; otherwise the first
     * candidate is taken when the previous period is known.
     */
    fun findMatchingProduct(
        previous: MobileCommerceProduct,
        products: List<MobileCommerceProduct>,
        provider: String,
    ): MobileCommerceProduct? {
        val period = periodOf(previous)
        val candidates = products.filter { candidate ->
            candidate.provider == provider &&
                candidate.entitlementCode == previous.entitlementCode &&
                tierOf(candidate) == tierOf(previous) &&
                candidate.currency == previous.currency &&
                candidate.amountMinor > 0 &&
                isSwappable(candidate) &&
                periodOf(candidate) == period
        }
        // The previous id wins only if exactly one candidate has it. With an unknown period, all
        // candidates also have a null period, so none is picked.
        return candidates.singleOrNull { it.providerProductId == previous.providerProductId }
            ?: candidates.firstOrNull().takeIf { period != null }
    }

    /** Whether a product can be switched to: neither flagship nor a single-month purchase. */
    fun isSwappable(product: MobileCommerceProduct): Boolean =
        tierOf(product) != "flagship" && periodOf(product) != "monthly-once"

    /** Tier of a product, taken from its plan id. */
    fun tierOf(product: MobileCommerceProduct): String =
        if (product.planId.contains("flagship")) "flagship" else "pro"
}

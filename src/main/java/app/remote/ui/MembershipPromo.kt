package app.remote.ui

/**
 * The membership promo at the top of the main list (OfferFactory builds it): its [mode], the headline, an optional
 * savings line and yearly/monthly prices, the footer (the membership terms) and an optional payment channel line.
 */
data class MembershipPromo(
    val mode: PromoMode,
    val headline: LabelProvider?,
    val savingsLine: LabelProvider?,
    val prices: LabelProvider?,
    val footer: LabelProvider?,
    val channel: LabelProvider?,
) {
    companion object {
        /** No promo: the list shows none. */
        @JvmField
        val HIDDEN = MembershipPromo(PromoMode.HIDDEN, null, null, null, null, null)
    }
}

package app.remote.ui

/** How the membership promo shows on the main list: not at all, as a plain invitation, or with an offer's prices. */
enum class PromoMode {
    HIDDEN,
    VIEW,
    OFFER,
}

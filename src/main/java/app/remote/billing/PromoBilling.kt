package app.remote.billing

import app.commerce.MembershipPromoLines
import app.commerce.MembershipPromoValues
import app.commerce.MobileCommerceProduct
import app.commerce.PromoLanguage
import app.commerce.SubscriptionPeriods

// The membership promo's names for the commerce copy types (OfferFactory).

/** A language of the promo copy. */
typealias Language = PromoLanguage

/** The promo copy resolved for one language. */
typealias PromoCopyText = MembershipPromoLines

/** The prices put into the promo copy's placeholders (percent, yearly price, monthly equivalent). */
internal typealias PromoPriceArgs = MembershipPromoValues

/** Whether the promo may offer [product]. Guess: a plan the purchase may switch to (not flagship, not a single month). */
fun isSupportedPlan(product: MobileCommerceProduct): Boolean = SubscriptionPeriods.isSwappable(product)

/*
 * Holds a promo headline, a fallback headline and an action label as plain strings.
 */
package app.commerce

internal data class MembershipPromoLanguageCopy(
    val headline: String,
    val fallbackHeadline: String,
    val action: String,
)

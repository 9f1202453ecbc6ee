/*
 * Groups a whole-number save percent with yearly and monthly-equivalent price strings.
 */
package app.commerce

internal data class MembershipPromoValues(
    val savePercent: Int,
    val yearlyPrice: String,
    val monthlyEquivalent: String,
)

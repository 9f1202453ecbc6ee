/*
 * Carries a headline, a flag for whether it carries the saving, and an action label.
 */
package app.commerce

data class MembershipPromoLines(
    val headline: String,
    val headlineCarriesSaving: Boolean,
    val action: String,
)

/*
 * A CommerceListener value pairing a ReferralPerk with a remaining-days count.
 */
package app.commerce

data class CanBind(
    val remainingDays: Int,
    val perk: ReferralPerk,
) : CommerceListener

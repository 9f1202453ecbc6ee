/*
 * Plain record of a referral partner, its code and perk days.
 */
package app.commerce

data class ReferralBinding(val partnerName: String, val code: String, val perkDays: Int)

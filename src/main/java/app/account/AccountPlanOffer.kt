/*
 * Serializable billing option with price, optional trial length and recommended flag.
 */
package app.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountPlanOffer(
  val billing: String,
  val priceMinor: Long,
  val trialDays: Int?,
  val recommended: Boolean,
)

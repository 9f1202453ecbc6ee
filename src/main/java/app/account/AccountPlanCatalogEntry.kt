/*
 * Serializable plan tier together with its billing offers.
 */
package app.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountPlanCatalogEntry(
  val tier: String,
  val offers: List<AccountPlanOffer>,
)

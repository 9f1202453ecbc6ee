/*
 * Serializable request in which a controller device asks a host device, under an account, for
 * endpoint capabilities before expiresAt.
 */
package app.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountHostAuthorizationRequest(
  val requestId: String,
  val account: AccountPublicSummary,
  val hostDeviceId: String,
  val controllerIdentity: AccountPublicDeviceIdentity,
  val requestedCapabilities: List<EndpointCapability>,
  val requestedAt: String,
  val expiresAt: String,
)

/*
 * Serializable outcome of a host authorization request, matched to it by requestId; decision
 * fields have defaults, so decoded input may omit them.
 */
package app.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountHostAuthorizationResolution(
  val requestId: String,
  val state: String,
  val decisionKind: String? = null,
  val grantedCapabilities: List<EndpointCapability> = emptyList(),
  val grantExpiresAt: String? = null,
  val updatedAt: String,
)

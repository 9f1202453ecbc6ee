/*
 * Pairs a signal payload with its signature and an optional host delegation object.
 */
package app.account

import kotlinx.serialization.json.JsonObject

data class PublicSignalEnvelope(
  val payload: PublicSignalPayload,
  val signatureAlgorithm: String,
  val signatureBase64: String,
  val hostServiceDelegation: JsonObject?,
)

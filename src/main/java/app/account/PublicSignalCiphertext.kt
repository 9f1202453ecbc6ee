/*
 * Serializable ciphertext record naming algorithms and key id, with IV, ciphertext and tag in
 * Base64.
 */
package app.account

import kotlinx.serialization.Serializable

@Serializable
data class PublicSignalCiphertext(
  val algorithm: String,
  val keyAgreement: String,
  val keyId: String,
  val ivBase64: String,
  val ciphertextBase64: String,
  val authTagBase64: String,
)

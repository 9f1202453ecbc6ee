/*
 * Helpers for public signals that turn encrypted-signal metadata and a key id into UTF-8 JSON
 * bytes with fixed crypto labels, decode Base64 ciphertext strictly, and build a key-exchange JSON
 * object. Decoding problems surface as InvalidInputException through fail.
 */
package app.account

import java.util.Base64
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PublicSignalCodec {
  // DER header of an X25519 SubjectPublicKeyInfo
  val x25519SpkiPrefix =
    byteArrayOf(
      0x30,
      0x2a,
      0x30,
      0x05,
      0x06,
      0x03,
      0x2b,
      0x65,
      0x6e,
      0x03,
      0x21,
      0x00,
    )

  /**
   * Fields are written in a fixed order, and algorithm and keyAgreement are constants, so only the
   * header and keyId change the output.
   */
  fun toCanonicalBytes(header: PublicSignalEncryptedMetadata, keyId: String): ByteArray {
    val obj =
      buildJsonObject {
        put("schemaVersion", header.schemaVersion)
        put("service", header.service)
        put("signalId", header.signalId)
        put("accountId", header.accountId)
        put("sessionId", header.sessionId)
        put("connectionAttemptId", header.connectionAttemptId)
        put("sequence", header.sequence)
        put("kind", header.kind.value)
        put("fromDeviceId", header.fromDeviceId)
        put("toDeviceId", header.toDeviceId)
        put("issuedAt", header.issuedAt)
        put("expiresAt", header.expiresAt)
        // Written as explicit null, so this key is always present.
        put("keyExchange", JsonNull)
        put("algorithm", "aes-256-gcm")
        put("keyAgreement", "x25519-hkdf-sha256")
        put("keyId", keyId)
      }
    return CryptoCodec.serializeElement(obj).toByteArray(Charsets.UTF_8)
  }

  fun decodeCiphertext(value: String): ByteArray =
    runCatching {
      val bytes = Base64.getDecoder().decode(value)
      // Rejects text that decodes but is not canonical: unpadded "QQ" decodes to one byte,
      // re-encodes as "QQ==", and fails.
      check(Base64.getEncoder().encodeToString(bytes) == value) { "non-canonical" }
      bytes
    }.getOrElse { fail("invalid-public-signal-ciphertext") }

  fun buildKeyExchange(keyExchange: PublicSignalKeyExchange): JsonObject =
    buildJsonObject {
      put("algorithm", keyExchange.algorithm)
      put("keyId", keyExchange.keyId)
      val peerKeyId = keyExchange.peerKeyId
      // A missing peer key id becomes explicit JSON null, not an absent key.
      if (peerKeyId == null) put("peerKeyId", JsonNull) else put("peerKeyId", peerKeyId)
      put("ephemeralPublicKeySpkiBase64", keyExchange.ephemeralPublicKeySpkiBase64)
      put("nonce", keyExchange.nonce)
    }

  /**
   * Returning Nothing lets callers use it as an expression, as in decodeCiphertext's getOrElse.
   */
  fun fail(message: String): Nothing = throw InvalidInputException(message)
}

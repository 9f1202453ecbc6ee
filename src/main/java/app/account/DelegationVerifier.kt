/*
 * Decides whether a service signature is valid under a host delegation certificate and returns
 * true only when every check passes. The certificate's payload must hold exactly the listed fields
 * and fixed constants, name the given account and host, and carry well-formed IDs and canonical
 * timestamps spanning at most 90 days. Its Ed25519 signature must verify under the root key. The
 * P-256 key embedded in the payload then verifies the caller's raw ECDSA signature over a
 * service-specific prefix plus the data. Any exception, including a failed require, turns into
 * false.
 */
package app.account

import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.regex.Pattern
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object DelegationVerifier {
  /**
   * The order here also fixes the field order of the bytes checked against the root signature.
   */
  val requiredFields =
    listOf(
      "schemaVersion",
      "purpose",
      "delegationId",
      "accountId",
      "hostDeviceId",
      "servicePublicKeySpkiBase64",
      "serviceKeyAlgorithm",
      "scope",
      "issuedAt",
      "expiresAt",
    )

  fun verifyDelegation(
    certificate: JsonObject,
    serviceName: String,
    data: ByteArray,
    signatureBase64: String,
    accountId: String,
    hostId: String,
    rootKey: String,
    now: Instant,
  ): Boolean =
    runCatching {
      // serviceName later goes into the signed prefix, so only these two domains can be verified.
      require(serviceName in setOf("signal", "kernel"))
      require(certificate.keys == setOf("payload", "signatureAlgorithm", "signatureBase64"))
      val payload = certificate.getValue("payload").jsonObject
      require(payload.keys == requiredFields.toSet())
      require(
        payload["schemaVersion"] == JsonPrimitive(1) &&
          payload.string("purpose") == "codow-unattended-host-delegation" &&
          payload.string("scope") == "host-only" &&
          payload.string("serviceKeyAlgorithm") == "ecdsa-p256-sha256",
      )
      require(certificate["signatureAlgorithm"] == JsonPrimitive("ed25519"))
      // The payload must equal the arguments, so the patterns below also constrain the payload
      // values.
      require(payload.string("accountId") == accountId && payload.string("hostDeviceId") == hostId)
      require(Pattern.compile("^account_[A-Za-z0-9_-]{8,80}$").matcher(accountId).matches())
      require(Pattern.compile("^device_[A-Za-z0-9_-]{8,80}$").matcher(hostId).matches())
      require(
        Pattern.compile("^hostdelegate_[a-f0-9]{32}$")
          .matcher(payload.string("delegationId"))
          .matches(),
      )
      val issued = Instant.parse(payload.string("issuedAt"))
      val expires = Instant.parse(payload.string("expiresAt"))
      // Rejects timestamps that parse but differ from the three-digit millisecond form, such as
      // ones with no fraction or six fractional digits.
      require(
        CryptoCodec.formatInstant(issued) == payload.string("issuedAt") &&
          CryptoCodec.formatInstant(expires) == payload.string("expiresAt"),
      )
      // issuedAt may equal now, but expiresAt must be strictly later; the span limit is
      // 7,776,000,000 ms.
      require(
        !issued.isAfter(now) &&
          expires.isAfter(now) &&
          expires.isAfter(issued) &&
          expires.toEpochMilli() - issued.toEpochMilli() <= 90L * 24 * 60 * 60 * 1000,
      )
      // 91 key bytes encode to 124 characters, well under the 256-character limit.
      val spki = payload.string("servicePublicKeySpkiBase64").decodeCanonicalBase64(256)
      // SubjectPublicKeyInfo header of an uncompressed P-256 public key
      val p256Prefix =
        byteArrayOf(
          0x30,
          0x59,
          0x30,
          0x13,
          0x06,
          0x07,
          0x2a,
          0x86.toByte(),
          0x48,
          0xce.toByte(),
          0x3d,
          0x02,
          0x01,
          0x06,
          0x08,
          0x2a,
          0x86.toByte(),
          0x48,
          0xce.toByte(),
          0x3d,
          0x03,
          0x01,
          0x07,
          0x03,
          0x42,
          0x00,
          0x04,
        )
      require(spki.size == 91 && spki.copyOfRange(0, 27).contentEquals(p256Prefix))
      val servicePublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
      // A 64-byte signature encodes to exactly 88 padded characters, which is the length limit.
      val certificateSignature =
        certificate.getValue("signatureBase64").jsonPrimitive
          .content
          .decodeCanonicalBase64(88)
      require(certificateSignature.size == 64)
      val rootSignature = CryptoProviders.newEd25519Signature()
      rootSignature.initVerify(CryptoCodec.parseEd25519PublicKey(rootKey))
      val values =
        requiredFields.associateWith { field -> payload.getValue(field) }
      // Uses a map built in requiredFields order, so the signed text does not depend on the key
      // order of the received payload.
      rootSignature.update(JsonObject(values).toString().toByteArray(Charsets.UTF_8))
      require(rootSignature.verify(certificateSignature))
      val p1363 = signatureBase64.decodeCanonicalBase64(88)
      require(p1363.size == 64)
      // Convert the raw r || s signature into an ASN.1 DER sequence
      val r = BigInteger(1, p1363.copyOfRange(0, 32)).toByteArray()
      val s = BigInteger(1, p1363.copyOfRange(32, 64)).toByteArray()
      // The sequence length counts two tag-and-length pairs (4 bytes) plus both integers.
      val der =
        byteArrayOf(0x30, (4 + r.size + s.size).toByte()) + byteArrayOf(0x02, r.size.toByte()) + r +
          byteArrayOf(0x02, s.size.toByte()) + s
      val serviceSignature = Signature.getInstance("SHA256withECDSA")
      serviceSignature.initVerify(servicePublicKey)
      // The domain prefix binds the signature to one service, so a "signal" signature fails as
      // "kernel".
      serviceSignature.update(
        "codow-host-service-$serviceName/v1\n".toByteArray(Charsets.UTF_8) + data,
      )
      // This result becomes the return value unless an earlier step threw.
      serviceSignature.verify(der)
    }.getOrDefault(false)

  /**
   * Re-encoding and comparing rejects non-canonical input, such as missing padding or nonzero
   * unused bits.
   */
  fun String.decodeCanonicalBase64(maxLength: Int): ByteArray {
    require(length <= maxLength)
    val decoded = CryptoCodec.decodeBase64(this)
    require(CryptoCodec.encodeBase64(decoded) == this)
    return decoded
  }

  /**
   * Throws when the key is absent or the value is not a JSON string, so a numeric value fails the
   * whole check.
   */
  fun JsonObject.string(key: String): String {
    val primitive = getValue(key).jsonPrimitive
    require(primitive.isString)
    return primitive.content
  }
}

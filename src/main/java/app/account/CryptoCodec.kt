/*
 * Groups stateless encoding and key helpers: random tokens, Base64, instant formatting, SHA-256
 * fingerprints, Ed25519 key parsing and a sorted-key JSON serializer. DelegationVerifier relies on
 * the standard Base64 codec, the instant format and the Ed25519 parser.
 */
package app.account

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object CryptoCodec {
  /**
   * appendInstant(3) always writes exactly three fractional-second digits in UTC, which gives
   * every formatted instant a fixed shape.
   */
  private val instantFormatter: DateTimeFormatter =
    DateTimeFormatterBuilder().appendInstant(3).toFormatter()

  /**
   * length counts random bytes, not characters; 32 bytes become a 43-character unpadded URL-safe
   * string.
   */
  fun generateRandomToken(length: Int): String {
    val value = ByteArray(length)
    SecureRandom().nextBytes(value)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value)
  }

  fun encodeBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

  fun encodeBase64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

  fun decodeBase64(value: String): ByteArray = Base64.getDecoder().decode(value)

  fun formatInstant(instant: Instant): String = instantFormatter.format(instant)

  /**
   * A SHA-256 digest is 32 bytes, so the result is always 43 characters.
   */
  fun sha256Base64Url(bytes: ByteArray): String =
    encodeBase64Url(MessageDigest.getInstance("SHA-256").digest(bytes))

  /**
   * Expects standard Base64 of a DER SubjectPublicKeyInfo; bad Base64 or a malformed key throws.
   */
  fun parseEd25519PublicKey(spkiBase64: String): PublicKey {
    val keyFactory = KeyFactory.getInstance("Ed25519", CryptoProviders.bouncyCastleProvider)
    return keyFactory.generatePublic(X509EncodedKeySpec(decodeBase64(spkiBase64)))
  }

  /**
   * Produces compact JSON with object keys sorted at every depth, so equal content gives equal
   * text; for example {"b":1,"a":[2]} becomes {"a":[2],"b":1}, while arrays keep their order.
   */
  fun serializeElement(element: JsonElement): String =
    when (element) {
      is JsonObject ->
        element.entries
          .sortedBy { entry -> entry.key }
          .joinToString(prefix = "{", postfix = "}", separator = ",") { entry ->
            JsonPrimitive(entry.key).toString() + ":" + serializeElement(entry.value)
          }
      is JsonArray ->
        element.joinToString(prefix = "[", postfix = "]", separator = ",") { item ->
          serializeElement(item)
        }
      else -> element.toString()
    }
}

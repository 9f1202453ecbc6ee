/*
 * Carries the algorithm, key id, optional peer key id, ephemeral public key text and nonce.
 */
package app.account

public data class PublicSignalKeyExchange(
    val algorithm: String,
    val keyId: String,
    val peerKeyId: String?,
    val ephemeralPublicKeySpkiBase64: String,
    val nonce: String
)

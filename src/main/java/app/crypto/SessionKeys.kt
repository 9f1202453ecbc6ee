package app.crypto

/**
 * The AES-256-GCM key that one public signal session derived by X25519 + HKDF-SHA256, its key id
 * (carried in every encrypted body) and the hash of the agreement transcript.
 */
class SessionKeys(
    val keyId: String,
    val key: ByteArray,
    val transcriptHash: String,
)

/*
 * Serializable public description of one device: names, roles, platform, app version, its public
 * key in SPKI Base64 with a SHA-256 fingerprint, and timestamps.
 */
package app.account

@kotlinx.serialization.Serializable
data class AccountPublicDeviceIdentity(
    val schemaVersion: Int,
    val deviceId: String,
    val displayName: String,
    val platform: String,
    val appVersion: String,
    val roles: List<String>,
    val publicKeyAlgorithm: String,
    val publicKeySpkiBase64: String,
    val publicKeyFingerprintSha256: String,
    val createdAt: String,
    val updatedAt: String,
)

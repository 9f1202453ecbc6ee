/*
 * Holds one device from an account's directory as plain strings, which DeviceDirectoryParser fills
 * and then checks against patterns, allowed sets and timestamp order.
 */
package app.account

data class AccountDeviceDirectoryEntry(
    val deviceId: String,
    val displayName: String,
    val platform: String,
    val appVersion: String,
    val roles: List<String>,
    val publicKeyAlgorithm: String,
    val publicKeySpkiBase64: String,
    val publicKeyFingerprintSha256: String,
    val claimedAt: String,
    val updatedAt: String,
    val revokedAt: String?,
    val presence: AccountDevicePresence,
)

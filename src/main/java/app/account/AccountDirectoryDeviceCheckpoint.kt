/*
 * Holds one known device's key fingerprint and optional revocation time.
 */
package app.account

data class AccountDirectoryDeviceCheckpoint(
  val deviceId: String,
  val publicKeyFingerprintSha256: String,
  val revokedAt: String?,
)

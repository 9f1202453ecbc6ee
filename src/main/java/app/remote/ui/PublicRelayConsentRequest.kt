/*
 * Holds a device's identity, optional owner account and key fingerprint.
 */
package app.remote.ui

data class PublicRelayConsentRequest(
    val deviceId: String,
    val ownerAccountId: String?,
    val displayName: String,
    val publicKeyFingerprintSha256: String
)

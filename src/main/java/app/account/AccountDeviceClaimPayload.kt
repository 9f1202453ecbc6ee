/*
 * Carries the fields a device claim covers, including its challenge nonce and validity window.
 */
package app.account

data class AccountDeviceClaimPayload(
    val schemaVersion: Int,
    val service: String,
    val accountId: String,
    val deviceId: String,
    val challengeNonce: String,
    val issuedAt: String,
    val expiresAt: String,
)

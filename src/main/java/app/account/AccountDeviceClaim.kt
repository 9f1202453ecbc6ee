/*
 * Pairs a device claim payload with the device's public identity and a base64 signature, whose
 * algorithm defaults to ed25519.
 */
package app.account

data class AccountDeviceClaim(
    val payload: AccountDeviceClaimPayload,
    val identity: AccountPublicDeviceIdentity,
    val signatureAlgorithm: String = "ed25519",
    val signatureBase64: String,
) {
    override fun toString(): String =
        "AccountDeviceClaim(payload=$payload, identity=$identity, signatureAlgorithm=$signatureAlgorithm, signatureBase64=$signatureBase64)"
}

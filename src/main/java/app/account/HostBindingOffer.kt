/*
 * Describes a host's binding offer: identifiers, code, host identity and validity window.
 */
package app.account

data class HostBindingOffer(
    val schemaVersion: Int,
    val service: String,
    val bindingId: String,
    val bindingCode: String,
    val hostIdentity: AccountPublicDeviceIdentity,
    val createdAt: String,
    val expiresAt: String
)

/*
 * Carries the fields of a host-binding redemption request; HostBindingSupport checks them and
 * nests them under the payload key of its map.
 */
package app.account

data class HostBindingRedemptionPayload(
    val schemaVersion: Int = 1,
    /**
     * Fixed redemption payload discriminator.
     */
    val service: String = "codow-host-binding-redemption",
    val bindingId: String,
    val bindingCode: String,
    val accountId: String,
    val hostDeviceId: String,
    val controllerDeviceId: String,
    val requestedAt: String,
    val expiresAt: String
)

/*
 * Data holder for an access token granted to one device of an account, with its expiry kept as
 * text.
 */
package app.evlabex

public data class AccessGrant(
    val accountId: String,
    @JvmField val deviceId: String,
    @JvmField val accessToken: String,
    @JvmField val expiresAt: String
) {
    override fun toString(): String =
        "PublicDeviceAccessGrant(accountId=$accountId, deviceId=$deviceId, accessToken=$accessToken, expiresAt=$expiresAt)"
}

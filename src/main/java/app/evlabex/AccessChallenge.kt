/*
 * Data holder pairing a JSON challenge payload with the account and device it belongs to.
 */
package app.evlabex

import kotlinx.serialization.json.JsonObject

public data class AccessChallenge(
    @JvmField val value: JsonObject,
    @JvmField val accountId: String,
    @JvmField val deviceId: String
) {
    /**
     * Reports a name other than this class's own.
     */
    override fun toString(): String =
        "PublicDeviceAccessChallenge(value=$value, accountId=$accountId, deviceId=$deviceId)"
}

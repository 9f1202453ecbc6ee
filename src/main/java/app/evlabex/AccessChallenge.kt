package app.evlabex

public data class AccessChallenge(
    @JvmField val value: D5.z_2,
    @JvmField val accountId: String,
    @JvmField val deviceId: String
) {
    /**
     * Prints the name PublicDeviceAccessChallenge rather than the class name.
     */
    override fun toString(): String =
        "PublicDeviceAccessChallenge(value=$value, accountId=$accountId, deviceId=$deviceId)"
}

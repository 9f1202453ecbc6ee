/*
 * Holds the six values a long connection is built from and gives them value semantics: equals and
 * hashCode both cover every field, so two configs with the same host, key, device, versions,
 * secret and bundle id compare equal and hash alike. ConnectionManager.connect passes each field
 * into UniElsConnection.buildConnection.
 */
package els.connection

/**
 * 长连接参数
 */
class ConnectionConfig(
    val host: String,
    val deviceId: String,
    val appVersion: String,
    val appSecret: String,
    val bundleId: String,
    val appKey: Long,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnectionConfig) return false
        if (host != other.host) return false
        if (appKey != other.appKey) return false
        if (deviceId != other.deviceId) return false
        if (appVersion != other.appVersion) return false
        if (appSecret != other.appSecret) return false
        if (bundleId != other.bundleId) return false
        return true
    }

    /**
     * Folds the fields in the same order equals compares them, multiplying by 31 between each.
     */
    override fun hashCode(): Int {
        var result = host.hashCode()
        result = result * 31 + appKey.hashCode()
        result = result * 31 + deviceId.hashCode()
        result = result * 31 + appVersion.hashCode()
        result = result * 31 + appSecret.hashCode()
        result = result * 31 + bundleId.hashCode()
        return result
    }

    override fun toString(): String =
        "ElsConnectionConfig(host=$host, appKey=$appKey, deviceId=$deviceId, appVersion=$appVersion, " +
            "appSecret=$appSecret, bundleId=$bundleId)"
}

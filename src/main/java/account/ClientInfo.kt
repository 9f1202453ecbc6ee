package account

/**
 * Metadata describing this Android client.
 *
 * @property platform The client platform; always `android` here.
 */
data class ClientInfo(
    val clientInstanceId: String,
    val deviceName: String?,
    val appVersion: String?,
    val platform: String = "android",
)

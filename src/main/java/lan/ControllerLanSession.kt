package lan

/** Token, granted capabilities and the connection details needed to reach the host. */
data class ControllerLanSession(
    val hostDeviceId: String,
    val hostDisplayName: String,
    val remoteServiceUrl: String,
    val token: String?,
    val expiresAt: String,
    val grantedCapabilities: List<String>,
)

package lan

import java.time.Instant

/** Token, granted capabilities and the connection details needed to reach the host. */
data class ControllerLanSession(
    val hostDeviceId: String,
    val hostDisplayName: String,
    val remoteServiceUrl: String,
    val token: String?,
    val expiresAt: String,
    val grantedCapabilities: List<String>,
) {
    companion object {
        /** True while [session] holds a token and its grant has not expired (an unreadable expiry counts as expired). */
        fun isAuthorizedSession(session: ControllerLanSession): Boolean =
            session.token != null &&
                runCatching { Instant.parse(session.expiresAt).isAfter(Instant.now()) }.getOrDefault(false)
    }
}

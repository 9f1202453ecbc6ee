/*
 * Carries a TURN relay credential for one controller–host session: relay URLs, username, secret,
 * validity timestamps and optional NAT probe URLs.
 */
package app.account

internal data class PublicTurnCredential(
    val schemaVersion: Int,
    val authorizationId: String,
    val sessionId: String,
    val controllerDeviceId: String,
    val hostDeviceId: String,
    val relayRegion: String,
    val urls: ArrayList<String>,
    val username: String,
    val credential: String,
    val issuedAt: String,
    val expiresAt: String,
    val natProbeUrls: List<String>?,
)

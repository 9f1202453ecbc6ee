package app.remote.ui

/**
 * One remote instance heard on the LAN, as DiscoveryLoadContinuation lists it (sorted by sessionId, then lastSeenAt).
 * Guess: sessionId is the announcing host's device id, lastSeenAt the epoch millis at which its announcement was heard.
 */
data class DiscoveredRemoteInstance(
    val sessionId: String,
    val lastSeenAt: Long,
)

package lan

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/** An open LAN secure channel and the instant its grant expires. */
data class CacheEntry(val channel: LanSecureChannel, val expiresAt: Instant)

/** The open LAN secure channels, keyed by the session token that the host granted with them. */
object ReplayWindow {
    val activeChannels: ConcurrentHashMap<String, CacheEntry> = ConcurrentHashMap()
}

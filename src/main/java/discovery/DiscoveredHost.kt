package discovery

import com.obdavan.remote.controller.discovery.LanDiscoveryAnnouncement
import com.obdavan.remote.controller.discovery.LanDiscoveryPayload

/** A host announcement heard on the LAN, with the address it came from. */
data class DiscoveredHost(
    val address: String,
    val announcement: LanDiscoveryAnnouncement,
) {
    val payload: LanDiscoveryPayload get() = announcement.payload
}

/** The LAN session client's name for a discovered host. */
typealias CachedItem = DiscoveredHost

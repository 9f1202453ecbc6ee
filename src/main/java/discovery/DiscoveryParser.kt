package discovery

import com.obdavan.remote.controller.discovery.LanDiscoveryAnnouncement
import kotlinx.serialization.json.Json

/** Turns one UDP announcement datagram (UTF-8 JSON) into a [DiscoveredHost]. */
class DiscoveryParser {
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(payload: ByteArray, hostAddress: String): Result<DiscoveredHost> = runCatching {
        require(hostAddress.isNotEmpty()) { "discovery-address" }
        val announcement = json.decodeFromString(LanDiscoveryAnnouncement.serializer(), String(payload, Charsets.UTF_8))
        val body = announcement.payload
        require(body.identity.deviceId.isNotBlank()) { "discovery-identity" }
        val connection = body.connection
        listOfNotNull(connection.remotePort, connection.workspacePort, connection.pairingPort).forEach { port ->
            require(port in 1..65535) { "discovery-port" }
        }
        DiscoveredHost(hostAddress, announcement)
    }
}

/*
 * Finds hosts on the local network on the IO dispatcher. It first joins a fixed multicast group on
 * every usable interface and listens on the discovery port. If that step throws for any reason, it
 * switches to sending nonce probes to the broadcast address of each LAN address's interface,
 * listening for replies on a port the system picks. Both paths copy each datagram out of a reused
 * buffer and drop payloads that isIgnoredPayload flags. The rest go with the sender's address to
 * the shared DiscoveryParser, and onFound is called for each success.
 */
package discovery

import android.app.Application
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Base64
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import support.isIgnoredPayload

class LanDiscovery(context: Application) {
    val parser: DiscoveryParser = DiscoveryParser()
    val context: android.content.Context = context.applicationContext
    val random: java.security.SecureRandom = java.security.SecureRandom()

    /**
     * Returns IPv4 addresses from every network that has capabilities, skipping loopback and
     * link-local ones and keeping one per textual address; it is empty when ConnectivityManager is
     * unavailable. It is called before every probe round, so the target list follows network
     * changes.
     */
    fun privateLanAddresses(): kotlin.collections.List<java.net.Inet4Address> {
        val manager: android.net.ConnectivityManager? = context.getSystemService(android.net.ConnectivityManager::class.java)
        if (manager == null) return emptyList()
        return (manager.allNetworks.asSequence())
            .filter { network -> manager.getNetworkCapabilities(network) != null }
            .map { network -> manager.getLinkProperties(network) }
            .flatMap { properties ->
                properties?.linkAddresses
                    ?.asSequence()
                    ?.mapNotNull { link -> link.address as? java.net.Inet4Address }
                    ?.filter { address -> !address.isLoopbackAddress && !address.isLinkLocalAddress }
                    .orEmpty()
            }
            .distinctBy(HostAddressFunction)
            .toList()
    }

    suspend fun discover(
        onFound: (DiscoveredHost) -> Unit,
        onLog: (String) -> Unit
    ) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Any throwable from the multicast scan starts the broadcast fallback, not only the
            // two it raises itself (no joinable interface, five seconds of silence); errors from
            // the fallback reach the caller.
            runCatching { scanMulticast(onFound, onLog) }
                .onFailure { probeBroadcast(onFound, onLog) }
        }
    }

    private suspend fun scanMulticast(
        onFound: (DiscoveredHost) -> Unit,
        onLog: (String) -> Unit
    ) {
        // Created unbound so reuseAddress takes effect before bind, letting other sockets share
        // the discovery port.
        val socket = MulticastSocket(null)
        val direct = kotlin.collections.ArrayList<NetworkInterface>()
        try {
            socket.reuseAddress = true
            // The timeout wakes receive regularly, so the loop checks cancellation and silence
            // even when no packet arrives.
            socket.soTimeout = 1500
            socket.bind(InetSocketAddress(DISCOVERY_PORT))
            val group = InetAddress.getByName(MULTICAST_GROUP)
            val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            // A join failure on one interface is logged and skipped; only joined interfaces go
            // into direct, so the finally block leaves just those.
            interfaces.filter { nic -> nic.isUp && !nic.isLoopback && nic.supportsMulticast() }.forEach { nic ->
                runCatching {
                    socket.joinGroup(InetSocketAddress(group, DISCOVERY_PORT), nic)
                    direct += nic
                }.onFailure { onLog("interface-skip:${nic.name}") }
            }
            if (direct.isEmpty()) {
                throw IllegalArgumentException("no-multicast-interface")
            }
            val buffer = ByteArray(65507)
            // The silence clock starts at entry, so with no announcer the timeouts at about 1500,
            // 3000 and 4500 ms pass and the one at 6000 ms throws.
            var lastHeardAt = System.currentTimeMillis()
            while (coroutineContext.isActive) {
                val packet = DatagramPacket(buffer, 65507)
                try {
                    socket.receive(packet)
                    val payload = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                    // Ignored payloads and parse failures do not reset lastHeardAt, so a stream of
                    // unusable packets still ends the scan.
                    if (isIgnoredPayload(payload)) {
                        failIfSilent(lastHeardAt)
                        continue
                    }
                    val hostAddress = packet.address?.hostAddress ?: ""
                    parser.parse(payload, hostAddress)
                        .onSuccess { host ->
                            lastHeardAt = System.currentTimeMillis()
                            onFound(host)
                        }
                        .onFailure { failIfSilent(lastHeardAt) }
                } catch (ignored: SocketTimeoutException) {
                    failIfSilent(lastHeardAt)
                }
            }
        } finally {
            // The group is resolved again because the earlier value is out of scope here; a failed
            // lookup skips leaving, but the socket is still closed.
            val group = runCatching { InetAddress.getByName(MULTICAST_GROUP) }.getOrNull()
            if (group != null) {
                direct.forEach { nic ->
                    runCatching { socket.leaveGroup(InetSocketAddress(group, DISCOVERY_PORT), nic) }
                }
            }
            socket.close()
        }
    }

    // Gives up on multicast once no valid announcement has arrived for five seconds.
    private fun failIfSilent(lastHeardAt: Long) {
        val now = System.currentTimeMillis()
        // Example: lastHeardAt 10000 and now 15000 gives 5000 and throws; now 14999 does not.
        if (now >= lastHeardAt && now - lastHeardAt >= 5000L) {
            throw IllegalStateException("multicast-silent")
        }
    }

    private suspend fun probeBroadcast(
        onFound: (DiscoveredHost) -> Unit,
        onLog: (String) -> Unit
    ) {
        val socket = DatagramSocket(null)
        try {
            socket.reuseAddress = true
            socket.broadcast = true
            // Receive waits at most 650 ms so the loop returns to the probe schedule and the
            // cancellation check even with no replies.
            socket.soTimeout = 650
            socket.bind(InetSocketAddress(0))
            onLog("signed-probe-listening:${socket.localPort}")
            val buffer = ByteArray(65507)
            var nextProbeAt = 0L
            var reportedNoLan = false
            while (coroutineContext.isActive) {
                val now = System.currentTimeMillis()
                if (now >= nextProbeAt) {
                    val targets = privateLanAddresses()
                    if (targets.isEmpty()) {
                        // The no-LAN message is logged once per stretch without targets and
                        // re-armed after a round that had targets.
                        if (!reportedNoLan) {
                            onLog("signed-probe-no-private-lan")
                        }
                        reportedNoLan = true
                    } else {
                        // A fresh 16-byte nonce per round, base64url without padding, gives 22
                        // characters after the prefix.
                        val nonce = ByteArray(16)
                        random.nextBytes(nonce)
                        val probe = ("ARC_DISCOVERY_PROBE_V1:" +
                            Base64.getUrlEncoder().withoutPadding().encodeToString(nonce)).toByteArray(Charsets.UTF_8)
                        // Each probe goes to the broadcast address of the interface that holds a LAN address.
                        // A send failure is logged for its target and does not stop the remaining
                        // targets.
                        targets.mapNotNull { own -> NetworkInterface.getByInetAddress(own)?.interfaceAddresses?.firstOrNull { it.address == own }?.broadcast }.forEach { target ->
                            runCatching { socket.send(DatagramPacket(probe, probe.size, target, DISCOVERY_PORT)) }
                                .onFailure { onLog("signed-probe-send:${target.hostAddress}") }
                        }
                        reportedNoLan = false
                    }
                    // The next round is due 2000 ms after this one started, e.g. now 10000 gives
                    // 12000; because of the receive timeout, a round can start up to about 650 ms
                    // late.
                    nextProbeAt = now + 2000L
                }
                val packet = DatagramPacket(buffer, 65507)
                try {
                    socket.receive(packet)
                    val hostAddress = packet.address?.hostAddress ?: ""
                    val payload = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                    if (isIgnoredPayload(payload)) {
                        continue
                    }
                    // Parse failures are dropped silently, and unlike the multicast scan there is
                    // no silence limit, so this loop runs until cancelled.
                    parser.parse(payload, hostAddress).onSuccess { host -> onFound(host) }
                } catch (ignored: SocketTimeoutException) {
                }
            }
        } finally {
            socket.close()
        }
    }

    private companion object {
        const val MULTICAST_GROUP = "239.255.43.126"
        const val DISCOVERY_PORT = 43126
    }
}

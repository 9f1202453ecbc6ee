package lan

import app.account.CryptoCodec
import app.account.CryptoProviders
import app.accountidentity.IdentityRepository
import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import discovery.DiscoveryParser
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.KeyPairGenerator
import kotlinx.serialization.json.JsonElement
import standin.LanHost

/** The phone's identity (the app keeps it in AndroidKeyStore, which the JVM lacks): signs with an Ed25519 key. */
class PhoneIdentity : IdentityRepository {
    private val key = KeyPairGenerator.getInstance("Ed25519", CryptoProviders.bouncyCastleProvider).generateKeyPair()
    private val spki = key.public.encoded

    override suspend fun currentDeviceIdentity() = DeviceIdentityPublic(
        1, "device_phone0001", "手机", "android", "1.0.38", listOf("controller"), "ed25519",
        CryptoCodec.encodeBase64(spki), CryptoCodec.sha256Base64Url(spki), "2026-01-01T00:00:00.000Z", "2026-01-01T00:00:00.000Z",
    )

    override suspend fun loadRecord(payload: String): String = CryptoCodec.encodeBase64(
        CryptoProviders.eD25519Signature.apply { initSign(key.private); update(payload.toByteArray()) }.sign(),
    )

    override suspend fun loadRecordFor(json: JsonElement) = loadRecord(CryptoCodec.serializeElement(json))
}

/** Finds [host] the way the app's discovery does on a probe reply: one probe to its port, the reply parsed. */
fun probe(host: LanHost) = DatagramSocket().use { socket ->
    socket.soTimeout = 5000
    val probe = "ARC_DISCOVERY_PROBE_V1:AAAAAAAAAAAAAAAAAAAAAA".toByteArray()
    socket.send(DatagramPacket(probe, probe.size, InetAddress.getLoopbackAddress(), host.discoveryPort()))
    val reply = DatagramPacket(ByteArray(65507), 65507).also(socket::receive)
    DiscoveryParser().parse(reply.data.copyOf(reply.length), "127.0.0.1").getOrThrow()
}

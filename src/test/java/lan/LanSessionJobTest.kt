package lan

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.account.CryptoCodec
import app.account.CryptoProviders
import app.accountidentity.IdentityRepository
import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import app.network.LanChannelRequestCoroutine
import app.pairing.PairedHostRepository
import com.obdavan.remote.controller.session.LanSessionClient
import discovery.DiscoveryParser
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.KeyPairGenerator
import kotlinx.serialization.json.JsonElement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LanHost

/** J6 (LAN): the app's LAN client opens a session with a paired host and sends input through the secure channel. */
@RunWith(RobolectricTestRunner::class)
class LanSessionJobTest {
    private val host = LanHost("device_standin02", "客厅电脑", 0, "239.255.43.126", 0)

    /** The phone's identity (the app keeps it in AndroidKeyStore, which the JVM lacks): signs with an Ed25519 key. */
    private val phone = object : IdentityRepository {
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

    @After
    fun stop() = host.stop()

    @Test
    fun opensSessionAndSendsInputThroughTheChannel() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val reply = DatagramSocket().use { socket ->
            socket.soTimeout = 5000
            val probe = "ARC_DISCOVERY_PROBE_V1:AAAAAAAAAAAAAAAAAAAAAA".toByteArray()
            socket.send(DatagramPacket(probe, probe.size, InetAddress.getLoopbackAddress(), host.discoveryPort()))
            DatagramPacket(ByteArray(65507), 65507).also(socket::receive)
        }
        val found = DiscoveryParser().parse(reply.data.copyOf(reply.length), "127.0.0.1").getOrThrow()
        val paired = PairedHostRepository(app)
            .registerHost(found.payload.identity, listOf("visual.view", "input.control"), "account_12345678")

        val session = LanSessionClient(phone).openLanSession(found, paired)
        assertEquals("device_standin02", session.hostDeviceId)
        assertEquals(setOf("visual.view", "input.control"), session.grantedCapabilities.toSet())

        val response = LanChannelRequestCoroutine().sendRequest(
            session.token!!, """{"x":0.5,"y":0.5}""".toByteArray(), 65536,
            "${session.remoteServiceUrl}/v1/remote/input/pointer", "POST", "application/json", 5000, null,
        )
        assertEquals(200, response.status)
    }
}

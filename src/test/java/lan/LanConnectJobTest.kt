package lan

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.pairing.PairedHostRepository
import com.obdavan.remote.controller.ControllerViewModel
import discovery.DiscoveryParser
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LanHost

/** J6 (LAN): picking a paired host in the VM opens its session and binds it as the input target. */
@RunWith(RobolectricTestRunner::class)
class LanConnectJobTest {
    private val host = LanHost("device_standin03", "卧室电脑", 0, "239.255.43.126", 0)

    @After
    fun stop() = host.stop()

    @Test
    fun connectBindsTheSessionAsInputTarget() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val reply = DatagramSocket().use { socket ->
            socket.soTimeout = 5000
            val probe = "ARC_DISCOVERY_PROBE_V1:AAAAAAAAAAAAAAAAAAAAAA".toByteArray()
            socket.send(DatagramPacket(probe, probe.size, InetAddress.getLoopbackAddress(), host.discoveryPort()))
            DatagramPacket(ByteArray(65507), 65507).also(socket::receive)
        }
        val found = DiscoveryParser().parse(reply.data.copyOf(reply.length), "127.0.0.1").getOrThrow()
        runBlocking { PairedHostRepository(app).registerHost(found.payload.identity, listOf("visual.view", "input.control"), "account_12345678") }

        val vm = ControllerViewModel(app)
        vm.lanIdentity = PhoneIdentity()
        vm.lanHosts[found.payload.identity.deviceId] = found
        vm.startRemoteControl("device_standin03")
        val deadline = System.currentTimeMillis() + 15_000
        while (vm.connectionSettings == null && !vm.uiState.value.connectionFailed && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertEquals("device_standin03", vm.connectionSettings?.inputBinding)
        assertTrue(vm.connectionSettings?.permit === vm.lanSession)
        assertEquals("device_standin03", vm.uiState.value.liveSessionHostId)
    }
}

package lan

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.pairing.PairedHostRepository
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LanHost
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Over the LAN: picking a paired host in the VM opens its session, binds it as the input target and starts its video. */
@RunWith(RobolectricTestRunner::class)
class LanConnectJobTest {
    private val host = LanHost("device_standin03", "卧室电脑", 0, "239.255.43.126", 0)

    @After
    fun stop() = host.stop()

    @Test
    fun connectBindsTheSessionAsInputTarget() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val found = probe(host)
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
        // The bound session's video starts on the host's primary screen.
        while (vm.remoteSession.mediaState.value.transport != "lan" && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("lan", vm.remoteSession.mediaState.value.transport)
        assertEquals(vm.uiState.value.activeRemoteSourceId, vm.remoteSession.mediaState.value.source?.id)
        // The host's screen arrives over the stand-in transport: the session's track hands its frames to a sink.
        while (vm.remoteSession.mediaState.value.videoTrack == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val frame = CompletableFuture<Pair<Int, Int>>()
        val track = checkNotNull(vm.remoteSession.mediaState.value.videoTrack) { vm.remoteSession.mediaState.value.toString() }
        track.addSink { frame.complete(it.buffer.width to it.buffer.height) }
        assertEquals(1280 to 720, frame.get(5, TimeUnit.SECONDS))
        assertTrue(vm.remoteSession.mediaState.value.decodedFirstFrame)
    }

    @Test
    fun aStoppedHostShowsTheConnectError() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val found = probe(host)
        runBlocking { PairedHostRepository(app).registerHost(found.payload.identity, listOf("visual.view"), "account_12345678") }
        host.stop()

        val vm = ControllerViewModel(app)
        vm.lanIdentity = PhoneIdentity()
        vm.lanHosts[found.payload.identity.deviceId] = found
        vm.startRemoteControl("device_standin03")
        val deadline = System.currentTimeMillis() + 15_000
        while (!vm.uiState.value.connectionFailed && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        val state = vm.uiState.value
        assertTrue(state.connectionFailed)
        assertEquals("暂时无法连接，请确认电脑在线后重试", state.connectionStatusText)
        assertEquals("connection-failed", state.connectionFailure)
        assertNull(state.liveSessionHostId)
        assertNull(vm.connectionSettings)
        assertNull(vm.hostCommandLane)
    }
}

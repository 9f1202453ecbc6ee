package lan

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.endpoints.ServiceEndpoints
import com.obdavan.remote.controller.ControllerViewModel
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LanHost
import standin.RelayServer

/**
 * Over the relay: a paired host that the LAN does not hear is reached through the relay, and its screen arrives;
 * leaving it closes the relay session.
 */
@RunWith(RobolectricTestRunner::class)
class RelayConnectJobTest {
    private val relay = RelayServer(0, "account_12345678")
    // Its announcements go to another port than the app's discovery listens on, so the app does not hear it.
    private val host = LanHost("device_standin04", "客厅电脑", 0, "239.255.43.126", 0)

    @After
    fun stop() {
        host.stop()
        relay.stop()
        System.clearProperty(ServiceEndpoints.ORIGIN_PROPERTY)
    }

    @Test
    fun aHostOffTheLanIsReachedThroughTheRelay() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        pairThroughRelay(app, relay, host)

        val vm = ControllerViewModel(app)
        vm.lanIdentity = PhoneIdentity()
        vm.startRemoteControl("device_standin04")
        val deadline = System.currentTimeMillis() + 40_000
        while (vm.uiState.value.liveSessionHostId == null && !vm.uiState.value.connectionFailed && System.currentTimeMillis() < deadline) {
            // The main looper's clock follows real time, so the connect's timeouts (the LAN discovery's) run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }

        val state = vm.uiState.value
        assertEquals(state.connectionFailure, "device_standin04", state.liveSessionHostId)
        assertEquals("public", state.liveSessionTransport)
        // The remote screen names the host as the list does (a relay session carries no name of its own).
        assertEquals("客厅电脑", vm.activeHostName())
        val media = vm.remoteSession.mediaState.value
        assertEquals("public", media.transport)
        val frame = CompletableFuture<Pair<Int, Int>>()
        checkNotNull(media.videoTrack) { media.toString() }.addSink { frame.complete(it.buffer.width to it.buffer.height) }
        assertEquals(1280 to 720, frame.get(5, TimeUnit.SECONDS))
        // The remote screen's stats: the live peer's route, protocol and frame rate, once a second.
        val statsDeadline = System.currentTimeMillis() + 10_000
        while (vm.remoteNetworkStats.value?.fps == null && System.currentTimeMillis() < statsDeadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        val stats = checkNotNull(vm.remoteNetworkStats.value)
        assertEquals("direct" to "tcp", stats.route to stats.protocol)
        assertTrue(stats.fps!! > 0.0)

        // Leaving the host closes its relay session: the relay drops it.
        assertEquals(1, relay.openSessions())
        vm.leaveHost()
        val leaveDeadline = System.currentTimeMillis() + 5_000
        while (relay.openSessions() > 0 && System.currentTimeMillis() < leaveDeadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        assertEquals(0, relay.openSessions())
    }
}

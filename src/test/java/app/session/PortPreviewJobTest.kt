package app.session

import app.net.PreviewServer
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import lan.HostChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.webrtc.PeerConnectionFactory
import standin.LanHost

/**
 * J12: the port preview's session kernel lists the host's ports over the preview lane, and the local preview server
 * tunnels a page request to the host's port over a preview stream channel: the host's page comes back.
 */
@RunWith(RobolectricTestRunner::class)
class PortPreviewJobTest {
    private val host = LanHost("device_standin02", "书房电脑", 0, "239.255.43.126", 0)

    @After
    fun stop() = host.stop()

    @Test
    fun theHostsPageComesThroughTheTunnel() {
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // The factory is not used on this path; creating one for real needs WebRTC's native library.
        val media = RemoteSessionController(scope, ReflectionHelpers.callConstructor(PeerConnectionFactory::class.java))
        val binding = KernelBinding("authreq_abcdefgh", 1, "n".repeat(32), "publicsession_abcdefgh")
        val permit = Permit(
            binding, setOf("visual.view"), Long.MAX_VALUE, "grant", Instant.now().plusSeconds(300),
            binding.sessionId, "account", "device_standin02", null, "key", null, "attempt_" + "0".repeat(64),
            SessionTunables.DEFAULT, null,
        )
        // A terminal relay session with its service channel open to the host.
        media.currentSession = permit
        media.terminalMode = true
        media.sessionState.value = KernelRtcState(generation = 1, transportConnected = true, controlOpen = true)
        media.controlChannel = HostChannel(host, "codow-kernel-service-v1").also { it.registerObserver(SessionChannelObserver(media, permit, it)) }
        media.pendingReply = CompletableDeferred(Unit)
        val sessions = SessionController(scope, media).apply {
            activeHandle = permit
            activeRequestId = "preview_1"
        }

        val ports = runBlocking { SessionHandle(sessions, permit, "preview_1") {}.listPreviewPorts() }
        assertEquals(listOf(host.previewPagePort()), ports.map { it.port })

        // Each local connection opens its own stream channel (as openPreviewChannel does once the peer made it).
        val server = PreviewServer(
            ports.single().port,
            { tunnel -> tunnel.channelOpen(media.trackPreviewChannel(HostChannel(host, "codow-preview-stream-v1"), tunnel)) },
            {},
        )
        try {
            val page = URL("http://127.0.0.1:${server.listener.socket.localPort}/").readText()
            assertTrue(page, page.contains("书房电脑 端口预览"))
        } finally {
            server.close()
        }
    }
}

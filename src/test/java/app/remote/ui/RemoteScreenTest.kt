package app.remote.ui

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdavan.remote.controller.ControllerViewModel
import java.nio.ByteBuffer
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.webrtc.EglBase
import org.webrtc.JavaI420Buffer
import org.webrtc.NativePeerConnectionFactory
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import remote.session.EvlaBexGrantLease
import remote.session.Holder
import remote.session.HostLatencyStatsDelta
import remote.session.PeerObserver
import remote.session.RemoteMediaState
import remote.session.WebRtcFactoryProvider

/** The remote screen shows the host's picture, the connection's status and the stream stats; the connect error. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class RemoteScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val screens = OpenRemoteScreens(compose)

    /** The screens' loops (stats, session polls) end with their composition, activity and view model, so no later test sees them. */
    @org.junit.After
    fun tearDown() {
        screens.end()
    }

    private fun start(): Pair<ComponentActivity, ControllerViewModel> {
        val activity = screens.activity()
        return activity to screens.model(activity.application)
    }

    @Test
    fun aConnectedSessionShowsThePictureStatusAndStatsAndLeavingReleasesIt() {
        val (activity, vm) = start()
        provideEgl(activity.application)
        val session = vm.remoteSession
        val sinks = mutableListOf<VideoSink>()
        val track = object : VideoTrack(1L) {
            override fun addSink(sink: VideoSink) { sinks += sink }
            override fun removeSink(sink: VideoSink) { sinks -= sink }
        }
        // The relayed session's peer answers each stats request with growing counters; the host's latest cadence
        // sample came over the control channel.
        val polls = AtomicInteger()
        val peer = object : PeerConnection(NativePeerConnectionFactory { 0L }) {
            override fun getStats(callback: RTCStatsCollectorCallback) = callback.onStatsDelivered(statsReport(polls.incrementAndGet()))
        }
        session.peerConnection = peer
        session.activeGrant = EvlaBexGrantLease("publicsession_screen01", "attempt-1", "grant-1", "2099-01-01T00:00:00Z")
        session.eventTracker.lastStats = HostLatencyStatsDelta(16.0, 30, 0.12, 90, 0.18, 6_000_000.0, Instant.now().toString())
        vm.uiState.update { it.copy(liveSessionHostId = "pc-1", liveSessionTransport = "public", connectionStatusText = "已连接") }
        session.mediaState.value = RemoteMediaState(transport = "public", status = "VIDEO RECEIVED", videoTrack = track)
        // The peer connects: the session reports it and starts polling its stats.
        PeerObserver(session.generation.get(), session).onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED)

        var exited = false
        activity.showRemoteScreen(vm, onExit = { exited = true })
        compose.waitForIdle()

        // The host's frame goes through the view's sink to the app's renderer.
        val sink = sinks.single() as VideoFrameSink
        sink.onFrame(VideoFrame(i420(640, 360), 0, 1L))
        assertEquals(640, sink.frameWidth.get())
        assertEquals(360, sink.frameHeight.get())
        assertEquals(1, findViews(activity.window.decorView).size)

        compose.onNodeWithText("已连接 · 中继线路").assertExists()
        // The stats poll's latest sample: the relayed route, 30 fps, 25 ms round trip.
        awaitTrue(8_000) { compose.onAllNodesWithText("RTT   25").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("LINK  RELAY").assertExists()
        compose.onNodeWithText("FPS   30").assertExists()

        // Back asks first; disconnecting releases the session and leaves the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("断开远程连接？").assertExists()
        compose.onNode(hasText("断开") and hasAnyAncestor(isDialog())).performClick()
        awaitTrue(5_000) { vm.uiState.value.liveSessionHostId == null }
        assertTrue(exited)
        assertFalse(session.mediaState.value.connected)
        assertNull(session.mediaState.value.videoTrack)
        compose.waitForIdle()
        assertTrue(sinks.isEmpty())
    }

    @Test
    fun aFailedConnectShowsItsErrorWithAReconnectAndLeavingClearsIt() {
        val (activity, vm) = start()
        activity.showRemoteScreen(vm)
        // A host that this phone never paired with cannot be connected.
        vm.startRemoteControl("pc-unpaired")
        awaitTrue(5_000) { vm.uiState.value.connectionFailed }
        compose.onNodeWithText("暂时无法连接，请确认电脑在线后重试").assertExists()
        compose.onNodeWithText("重新连接").assertExists()
        assertTrue(findViews(activity.window.decorView).isEmpty())
        // Leaving the failed connect clears it.
        compose.onNodeWithText("断开").performClick()
        assertFalse(vm.uiState.value.connectionFailed)
    }

    private fun awaitTrue(timeoutMs: Long, done: () -> Boolean) = screens.awaitTrue(timeoutMs, done = done)

    private fun findViews(view: View): List<FrameRenderView> = when (view) {
        is FrameRenderView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { findViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun i420(width: Int, height: Int): JavaI420Buffer {
        val chroma = (width / 2) * (height / 2)
        return JavaI420Buffer.wrap(
            width, height, ByteBuffer.allocateDirect(width * height), width,
            ByteBuffer.allocateDirect(chroma), width / 2, ByteBuffer.allocateDirect(chroma), width / 2, null,
        )
    }

    /** The [n]th stats report: 30 more frames decoded per poll at 30 fps, 25 ms round trip, no loss. */
    private fun statsReport(n: Int): RTCStatsReport {
        val now = System.currentTimeMillis() * 1000
        val inbound = RTCStats(
            now, "inbound-rtp", "in-1",
            mapOf(
                "kind" to "video", "framesDecoded" to 30L * n, "totalDecodeTime" to 0.09 * n,
                "packetsReceived" to 90L * n, "packetsLost" to 0L, "jitter" to 0.004,
                "jitterBufferDelay" to 0.6 * n, "jitterBufferEmittedCount" to 30L * n, "framesPerSecond" to 30.0,
            ),
        )
        val pair = RTCStats(
            now, "candidate-pair", "pair-1",
            mapOf("state" to "succeeded", "nominated" to true, "currentRoundTripTime" to 0.025),
        )
        return RTCStatsReport(now, mapOf("in-1" to inbound, "pair-1" to pair))
    }
}

/**
 * The renderer takes its EGL context from the shared WebRTC factories, whose native library does not load on the JVM:
 * when they cannot be made here, the provider gets the EGL base alone (the factories are never used).
 */
internal fun provideEgl(app: Application) {
    if (runCatching { WebRtcFactoryProvider.getEglBaseContext(app) }.isSuccess) return
    val factory = ReflectionHelpers.callConstructor(PeerConnectionFactory::class.java)
    ReflectionHelpers.setField(WebRtcFactoryProvider, "cached", Holder(EglBase.create(), factory, factory))
}

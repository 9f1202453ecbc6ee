package remote.session

import android.app.Application
import app.account.PublicClipboardImageBinding
import app.account.PublicClipboardImageTransfer
import androidx.test.core.app.ApplicationProvider
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import lan.ControllerLanSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.webrtc.DataChannel
import org.robolectric.RobolectricTestRunner
import signal.SignalingChannel
import state.StateStore

@RunWith(RobolectricTestRunner::class)
class RemoteSessionRulesTest {
    private val switchEvents = mutableListOf<Any?>()

    private fun newSession() = RemoteSession(
        ApplicationProvider.getApplicationContext<Application>(),
        HostRepository(),
        {},
        { switchEvents.add(it) },
        {},
        SessionSettings(),
        SignalingChannel(),
        {},
        StateStore(),
        RemoteBillingEngine(),
        remote.crawler.Crawler(),
        { it },
        LinkedHashMap(),
    )

    private val source = RemoteCaptureSource(
        id = "screen:2", name = "", sourceKind = "screen", appName = "", appGroupId = "", groupSize = 1,
        windowRole = "", thumbnailDataUrl = "", recommended = false, closeable = false,
    )

    @Test
    fun tracedSourceSwitchThatFailsBeforeThePrepareReportsOneUncertainFailure() {
        val session = newSession()
        val lan = ControllerLanSession("device_1", "PC", "http://127.0.0.1:1", "t", "2099-01-01T00:00:00Z", listOf("visual.view"))
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { session.switchLanSource(lan, source, SwitchRequest("trace_1"), 0L) }
        }
        val event = switchEvents.single() as SourceSwitchEvent
        assertEquals(SwitchRequest("trace_1"), event.request)
        assertNull(event.step)
        assertEquals(KeyInitContinuation.SESSION_UNCERTAIN, event.failure)
    }

    @Test
    fun publicInputNeverFallsBackToTheLanHost() {
        val session = newSession()
        session.mediaState.value = RemoteMediaState(transport = "public")
        assertEquals("公网实时输入通道尚未连接", assertThrows(IllegalStateException::class.java) {
            runBlocking { session.click(0.5, 0.5, "left") }
        }.message)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { session.click(0.5, 0.5, "back") } }
    }

    @Test
    fun transferOfAnEndedConnectionIsCancelledAndUnknownOperationsRefused() {
        val session = newSession()
        assertEquals("文件传输所属连接已结束", assertThrows(CancellationException::class.java) {
            runBlocking { withContext(TransferGeneration(5)) { session.requestPublicTransfer("list", JsonObject(emptyMap())) } }
        }.message)
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { session.requestPublicTransfer("delete", JsonObject(emptyMap())) }
        }
    }

    @Test
    fun clipboardFramesWaitForTheBufferToDrainAndStopOnceTheHostAnswered() {
        val session = newSession()
        val sent = mutableListOf<String>()
        var buffered = 300 * 1024L
        val channel = object : DataChannel(0L) {
            override fun state() = DataChannel.State.OPEN
            // Above the high-water mark on the first read, drained after one pass.
            override fun bufferedAmount() = buffered.also { buffered = 0L }
            override fun send(buffer: DataChannel.Buffer): Boolean = sent.add(Charsets.UTF_8.decode(buffer.data).toString())
        }
        val frames = arrayListOf<Any?>(buildJsonObject { put("n", 1) }, buildJsonObject { put("n", 2) })
        val transfer = PublicClipboardImageTransfer(PublicClipboardImageBinding(7, "clipboard_1", "screen:2"), frames)
        session.listenerMap[7] = CompletableDeferred()
        runBlocking { session.sendClipboardTransfer(channel, transfer) }
        assertEquals(listOf("{\"n\":1}", "{\"n\":2}"), sent)
        // The host has answered (its waiter left the map): the frames still pending are not sent.
        session.listenerMap.clear()
        buffered = 300 * 1024L
        runBlocking { session.sendClipboardTransfer(channel, transfer) }
        assertEquals(2, sent.size)
    }

    @Test
    fun aHeldPressFollowsTheFingerAndIsReleasedWhereItLastWas() {
        val session = newSession()
        val sent = mutableListOf<String>()
        session.captureSource = source
        // The host acknowledges every input that expects it.
        session.controlChannel = hostInputChannel(session) { kind, body ->
            sent.add("$kind ${body["action"]?.jsonPrimitive?.content} ${body["normalizedX"]},${body["normalizedY"]}")
        }
        val controller = GestureController(session) { throw it }
        val hold = Hold("control", "left", 0.2 to 0.3, 0.2 to 0.3)
        controller.activeHold = hold
        runBlocking {
            val job = launch { controller.holdContinuation(null, null, "primary", hold, true, hold.start, "left") }
            delay(40)
            hold.latest = 0.5 to 0.6
            delay(40)
            hold.ended = true
            job.join()
        }
        assertEquals(listOf("pointer-button down 0.2,0.3", "pointer-move null 0.5,0.6", "pointer-button up 0.5,0.6"), sent)
        assertNull(controller.activeHold)
    }
}

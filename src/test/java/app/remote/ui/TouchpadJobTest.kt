package app.remote.ui

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import java.util.Collections
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.DataChannel
import remote.session.SurfaceBufferSize
import remote.session.ViewportState

/** J7 (touchpad): a tap on the video moves the host's pointer there and clicks, over the session's input channel. */
@RunWith(RobolectricTestRunner::class)
class TouchpadJobTest {
    @Test
    fun aTapMovesThePointerAndClicksWhereTheFingerIs() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val vm = ControllerViewModel(app)
        val session = vm.remoteSession
        val sent = Collections.synchronizedList(mutableListOf<String>())
        session.captureSource = RemoteCaptureSource(
            id = "screen:1", name = "", sourceKind = "screen", appName = "", appGroupId = "", groupSize = 1,
            windowRole = "", thumbnailDataUrl = "", recommended = false, closeable = false,
        )
        // The host's side of the input channel: records each input and acknowledges those that expect it.
        session.controlChannel = object : DataChannel(0L) {
            override fun state() = DataChannel.State.OPEN
            override fun bufferedAmount() = 0L
            override fun send(buffer: DataChannel.Buffer): Boolean {
                val message = Json.parseToJsonElement(Charsets.UTF_8.decode(buffer.data).toString()).jsonObject
                val body = message["body"]!!.jsonObject
                sent.add("${message["kind"]!!.jsonPrimitive.content} ${body["normalizedX"]},${body["normalizedY"]} ${body["button"]}")
                session.pendingCalls[message["requestId"]!!.jsonPrimitive.int]?.complete(JsonObject(emptyMap()))
                return true
            }
        }
        vm.connectionSettings = RemoteInputTarget(Any(), "binding_1")

        // A 1920x1080 picture filling a view of its size.
        val sink = VideoFrameSink({}, SurfaceBufferSize(1920, 1080), {}, { _, _ -> }, { _, _ -> })
        sink.frameWidth.set(1920)
        sink.frameHeight.set(1080)
        val view = View(app).apply { layout(0, 0, 1920, 1080) }
        val touchpad = TouchpadListener(sink, vm, app, { ViewportState() }, {})
        val now = SystemClock.uptimeMillis()
        touchpad.onTouch(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 480f, 540f, 0))
        touchpad.onTouch(view, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 480f, 540f, 0))

        val deadline = System.currentTimeMillis() + 5_000
        while (sent.size < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(listOf("pointer-move 0.25,0.5 null", "pointer 0.25,0.5 \"left\""), sent)
    }
}

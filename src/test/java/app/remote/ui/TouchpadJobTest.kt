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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import remote.session.SurfaceBufferSize
import remote.session.ViewportState
import remote.session.hostInputChannel

/** The touchpad: a tap on the video moves the host's pointer there and clicks, over the session's input channel. */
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
        session.controlChannel = hostInputChannel(session) { kind, body ->
            sent.add("$kind ${body["normalizedX"]},${body["normalizedY"]} ${body["button"]}")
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

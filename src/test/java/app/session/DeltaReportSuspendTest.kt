package app.session

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.webrtc.PeerConnectionFactory

@RunWith(RobolectricTestRunner::class)
class DeltaReportSuspendTest {
    @Test
    fun wheelDeltasWaitingForAnAckAddUpClampedAndCancelOut() = runBlocking {
        val controller = RemoteSessionController(
            CoroutineScope(Dispatchers.Unconfined),
            // The factory is not used on this path; creating one for real needs WebRTC's native library.
            ReflectionHelpers.callConstructor(PeerConnectionFactory::class.java),
        )
        val binding = KernelBinding("authreq_abcdefgh", 1, "n".repeat(32), "publicsession_abcdefgh")
        val permit = Permit(
            binding, setOf("visual.view", "input.control"), Long.MAX_VALUE, "grant", Instant.now().plusSeconds(300),
            binding.sessionId, "account", "host", null, "key", null, "attempt_" + "0".repeat(64),
            SessionTunables.DEFAULT, null,
        )
        controller.currentSession = permit
        controller.sessionState.value = KernelRtcState(generation = 1, transportConnected = true, controlOpen = true)
        // An earlier wheel input still waits for its InputAck, so new wheel input is held and coalesced.
        controller.wheelQueue.outstanding.add(1L)
        val target = InputTarget(permit, "screen:primary", 1)
        fun wheel(delta: Int) = buildJsonObject {
            put("kind", "wheel")
            put("body", buildJsonObject { put("x", 5); put("delta", delta) })
        }
        val input = DeltaReportSuspend(controller)

        input.queueWheelInput(target, wheel(1000))
        input.queueWheelInput(target, wheel(500))
        assertEquals(1200, controller.wheelQueue.pending?.delta)

        input.queueWheelInput(target, wheel(-1200))
        assertNull(controller.wheelQueue.pending)
    }
}

package app.session

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obdavan.remote.controller.ControllerViewModel
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import lan.HostChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.webrtc.PeerConnectionFactory
import standin.LanHost

/**
 * J13: the desktop sound switch turns the session's sound on; the host's hello and tone packets on the sound channel
 * start playback; the switch off stops it and closes the channel.
 */
@RunWith(RobolectricTestRunner::class)
class DesktopSoundJobTest {
    private val host = LanHost("device_standin04", "书房电脑", 0, "239.255.43.126", 0)

    @After
    fun stop() = host.stop()

    @Test
    fun soundPlaysWhileSwitchedOnAndStopsWhenSwitchedOff() {
        val vm = ControllerViewModel(ApplicationProvider.getApplicationContext<Application>())
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // The factory is not used on this path; creating one for real needs WebRTC's native library.
        val media = RemoteSessionController(scope, ReflectionHelpers.callConstructor(PeerConnectionFactory::class.java))
        val binding = KernelBinding("authreq_abcdefgh", 1, "n".repeat(32), "publicsession_abcdefgh")
        val permit = Permit(
            binding, setOf("visual.view"), Long.MAX_VALUE, "grant", Instant.now().plusSeconds(300),
            binding.sessionId, "account", "device_standin04", null, "key", null, "attempt_" + "0".repeat(64),
            SessionTunables.DEFAULT, null,
        )
        media.currentSession = permit
        vm.remoteSession.session = SessionController(scope, media)

        vm.setRemoteSoundEnabled(true)
        assertTrue(media.wantsSession)
        // The sound channel as requestSound opens it on the session's peer.
        val channel = HostChannel(host, "codow-desktop-sound-v1")
        media.soundChannel = channel
        channel.registerObserver(SessionChannelObserver(media, permit, channel))
        val deadline = System.currentTimeMillis() + 10_000
        while (media.phaseState.value != LogLevel.ON && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(LogLevel.ON, media.phaseState.value)
        assertTrue(media.phaseTimer?.started == true)

        vm.setRemoteSoundEnabled(false)
        assertEquals(LogLevel.OFF, media.phaseState.value)
        assertNull(media.phaseTimer)
        assertNull(media.soundChannel)
        assertFalse(channel.state() == org.webrtc.DataChannel.State.OPEN)
    }
}

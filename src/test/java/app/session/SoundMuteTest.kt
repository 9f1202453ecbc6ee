package app.session

import app.signing.SignatureEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.webrtc.PeerConnectionFactory

@RunWith(RobolectricTestRunner::class)
class SoundMuteTest {
    @Test
    fun aMuteRequestCountsOnlyWhileSoundPlaysAndIsWanted() {
        val controller = RemoteSessionController(
            CoroutineScope(Dispatchers.Unconfined),
            // The factory is not used on this path; creating one for real needs WebRTC's native library.
            ReflectionHelpers.callConstructor(PeerConnectionFactory::class.java),
        )
        // No sound plays yet: the request is dropped.
        controller.requestSoundMute(true)
        assertFalse(controller.soundRecovery.requested)
        assertEquals(null, controller.soundRecovery.applied)
        // Sound wanted and playing: the request is recorded and applied.
        controller.wantsSession = true
        controller.phaseTimer = PlaybackController(SignatureEngine())
        controller.refreshSoundState()
        controller.requestSoundMute(true)
        assertEquals(true, controller.soundRecovery.applied)
    }
}

package app.session

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.storage.PreferenceStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RejectedCodecMemoryTest {
    @Test
    fun aRejectedDecoderStaysRejectedAfterRestartForItsPrefixOnly() {
        val prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("codec-test", Context.MODE_PRIVATE)
        RejectedCodecMemory("c2.vendor", PreferenceStore(prefs)).recordRejected("H265")

        val reloaded = RejectedCodecMemory("c2.vendor", PreferenceStore(prefs))
        assertTrue(reloaded.rejected("h265"))
        assertFalse(reloaded.rejected("h264"))
        assertFalse(RejectedCodecMemory("c2.other", PreferenceStore(prefs)).rejected("h265"))
    }
}

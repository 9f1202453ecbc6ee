package app.session

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obdavan.remote.controller.MainActivity
import lan.awaitUi
import lan.closeMainActivity
import lan.connectFromMainList
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.LanHost

/**
 * J13 on the remote screen: the tools' desktop sound switch (the first of two: the section group's, then the
 * settings') opens the session's sound channel, and the host's hello and tone packets start playback; switched off,
 * playback stops and the channel closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class DesktopSoundJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val host = LanHost("device_standin04", "书房电脑", 0, "239.255.43.126", 0)
    private val activity = Robolectric.buildActivity(MainActivity::class.java)

    @After
    fun stop() {
        closeMainActivity(compose, activity)
        host.stop()
    }

    @Test
    fun soundPlaysWhileSwitchedOnAndStopsWhenSwitchedOff() {
        val vm = connectFromMainList(compose, activity, host)
        compose.onNodeWithText("工具").performClick()
        awaitUi(compose, 5_000) { compose.onAllNodesWithText("电脑声音").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("电脑声音")[0].performScrollTo().performClick()
        assertTrue(vm.uiState.value.remoteSoundEnabled)
        val media = checkNotNull(vm.lanSoundMedia())
        awaitUi(compose, 10_000) { media.phaseState.value == LogLevel.ON }
        assertTrue(media.phaseTimer?.started == true)
        val channel = checkNotNull(media.soundChannel)

        compose.onAllNodesWithText("电脑声音")[0].performScrollTo().performClick()
        awaitUi(compose, 5_000) { media.phaseState.value == LogLevel.OFF }
        assertFalse(vm.uiState.value.remoteSoundEnabled)
        assertNull(media.phaseTimer)
        assertNull(media.soundChannel)
        assertFalse(channel.state() == org.webrtc.DataChannel.State.OPEN)
    }
}

package app.session

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import lan.MainListHostTest
import lan.awaitUi
import lan.connectFromMainList
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * On the remote screen: the tools' desktop sound switch (the first of two: the section group's, then the
 * settings') opens the session's sound channel, and the host's hello and tone packets start playback; switched off,
 * playback stops and the channel closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class DesktopSoundJobTest : MainListHostTest("device_standin04") {
    @Test
    fun soundPlaysWhileSwitchedOnAndStopsWhenSwitchedOff() {
        val vm = connectFromMainList(compose, activity, host)
        compose.onNodeWithText("工具").performClick()
        awaitUi(compose, 5_000) { compose.onAllNodesWithText("电脑声音").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("电脑声音")[0].performScrollTo().performClick()
        assertTrue(vm.uiState.value.remoteSoundEnabled)
        val media = checkNotNull(vm.kernelSoundMedia())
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

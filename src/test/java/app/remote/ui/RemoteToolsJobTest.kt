package app.remote.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewModelScope
import app.session.LogLevel
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The remote screen's tools, with a host reached through the relay (and once over the LAN): a screenshot and files go to the
 * host; the display is switched, the plan holds the picture, and the session is shown on a TV and stopped; over the LAN the
 * host's displays are listed and switched, and a picked rate restarts the picture.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class RemoteToolsJobTest : RelayScreenTest("device_standin05") {
    /** The remote screen of a session with the host over the relay, once its picture arrives. */
    private fun connectedScreen(before: ControllerViewModel.() -> Unit = {}): Pair<ComponentActivity, ControllerViewModel> {
        val (activity, vm) =
            screens.relayScreen(relay, host, "device_standin05", listOf("visual.view", "input.control", "clipboard.write"), before)
        awaitTrue(40_000) { vm.uiState.value.liveSessionHostId != null || vm.uiState.value.connectionFailed }
        assertEquals(vm.uiState.value.connectionFailure, "device_standin05", vm.uiState.value.liveSessionHostId)
        awaitTrue(10_000) { vm.remoteSession.mediaState.value.decodedFirstFrame }
        return activity to vm
    }

    @Test
    fun aScreenshotIsCopiedAndAFileIsSentToTheHost() {
        val (activity, vm) = connectedScreen()
        compose.onNodeWithText("工具").performClick()
        // The picture on screen, copied as a PNG to the host's clipboard.
        awaitTrue(5_000) { compose.onAllNodesWithText("截图复制到电脑").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("截图复制到电脑").performClick()
        awaitTrue(15_000) { host.clipboardImage() != null }
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71), host.clipboardImage().copyOf(4))
        awaitTrue(5_000) { compose.onAllNodesWithText("截图已复制到电脑剪贴板").fetchSemanticsNodes().isNotEmpty() }

        // A file in two chunks, picked for «发送文件», lands in the host's shared folder.
        val file = ByteArray(60_000) { (it % 251).toByte() }
        pickFileToSend(activity, "报告.bin", file)
        awaitTrue(30_000) { host.sharedFiles().containsKey("报告.bin") }
        assertArrayEquals(file, host.sharedFiles()["报告.bin"])
        awaitTrue(5_000) { compose.onAllNodesWithText("已发送到电脑：报告.bin").fetchSemanticsNodes().isNotEmpty() }
        // Listing the folder («电脑文件») needs the session's transfer.download grant, which the pairing cannot give:
        // refused, and the refusal shows.
        val refused = "读取电脑文件失败：公网会话没有 transfer.download 权限"
        compose.onNodeWithText("电脑文件").performScrollTo().performClick()
        awaitTrue(10_000) { compose.onAllNodesWithText(refused).fetchSemanticsNodes().isNotEmpty() }
        assertNull(vm.hostDirectory.value)

        // A file over the host's limit is refused by the host, and nothing is stored.
        host.setMaxFileBytes(1_000)
        pickFileToSend(activity, "大文件.bin", ByteArray(2_000))
        awaitTrue(10_000) { compose.onAllNodesWithText("文件过大，电脑拒绝接收").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(host.sharedFiles().containsKey("大文件.bin"))
    }

    /** The desktop sound over the relay: the switch opens the relay session's sound channel, and the host's hello plays. */
    @Test
    fun theDesktopSoundPlaysOverTheRelay() {
        val (_, vm) = connectedScreen()
        compose.onNodeWithText("工具").performClick()
        awaitTrue(5_000) { compose.onAllNodesWithText("电脑声音").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("电脑声音")[0].performScrollTo().performClick()
        val media = checkNotNull(vm.kernelSoundMedia())
        awaitTrue(10_000) { media.phaseState.value == LogLevel.ON }
        assertTrue(media.phaseTimer?.started == true)
    }

    /** Taps «发送文件» in the tools, and the document picker that it opens answers with [bytes] as the file [name]. */
    private fun pickFileToSend(activity: ComponentActivity, name: String, bytes: ByteArray) {
        val picked = java.io.File(activity.cacheDir, name).apply { writeBytes(bytes) }
        compose.onNodeWithText("发送文件").performScrollTo().performClick()
        val screen = shadowOf(activity)
        awaitTrue(5_000) { screen.peekNextStartedActivityForResult() != null }
        val request = screen.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        screen.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
    }

    @Test
    fun theDisplayIsSwitchedThePlanHoldsThePictureAndTheTvShowsIt() {
        // 60 frames per second remembered: the free plan holds the relay's picture to 30.
        val (_, vm) = connectedScreen { setPreferredFps(60) }
        assertEquals(mapOf("quality" to "auto", "maxFps" to 30.0), host.streamProfile())
        // The host's second display, picked from its displays.
        compose.onNodeWithText("显示器与窗口").performClick()
        compose.onNodeWithText("Second screen").performClick()
        awaitTrue(20_000) {
            vm.remoteSession.mediaState.value.source?.id == "screen:display2" && vm.uiState.value.activeRemoteSourceId == "screen:display2"
        }
        assertEquals("screen:display2", host.activeDisplay())
        compose.onNodeWithText("关闭").performClick()

        // Unpaid (the free plan): the paid tiers and rates are closed, a free rate is applied.
        compose.onNodeWithText("工具").performClick()
        awaitTrue(5_000) { vm.uiState.value.sessionPlan?.tier == "free" }
        compose.onNodeWithText("2K").assertIsNotEnabled()
        compose.onNodeWithText("4K").assertIsNotEnabled()
        compose.onNodeWithText("1080P").assertIsEnabled()
        compose.onNodeWithText("60 帧/秒").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("30 帧/秒").performClick()
        assertEquals(30, vm.uiState.value.preferences.preferredFps)
        assertFalse(vm.selectMediaTier("4k"))
        awaitTrue(2_000) { compose.onAllNodesWithText("当前套餐不支持该画质，升级会员后可用").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("1080p", vm.videoTier.value)

        // Show on the living room TV, then stop it.
        awaitTrue(5_000) { compose.onAllNodesWithText("投屏到电视").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("投屏到电视").performScrollTo().performClick()
        awaitTrue(5_000) { compose.onAllNodesWithText("客厅电视").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("客厅电视").performClick()
        awaitTrue(5_000) { host.tvShowing() != null }
        assertEquals("device_tv_" + "a".repeat(64), host.tvShowing())
        awaitTrue(5_000) { compose.onAllNodesWithText("正在电视上显示").fetchSemanticsNodes().isNotEmpty() }
        // The dialog's stop button (after its close button): the TV stops showing.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[1].performClick()
        awaitTrue(5_000) { host.tvShowing() == null }
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()

        // The section group's display row names the display shown; a tap moves the picture to the next one.
        compose.onNodeWithText("显示器 2").performScrollTo().performClick()
        awaitTrue(20_000) { host.activeDisplay() == "screen:primary" && vm.uiState.value.activeRemoteSourceId == "screen:primary" }
    }

    @Test
    fun overTheLanTheDisplaysAreListedAndSwitchedAndAPickedRateRestartsThePicture() {
        val activity = screens.activity()
        // 30 frames per second remembered (within the free plan): the LAN offer names the host's tier and that rate.
        val vm = screens.lanSession(activity.application, host, "device_standin05", activity) { setPreferredFps(30) }
        awaitTrue(20_000) { vm.remoteSession.mediaState.value.decodedFirstFrame }
        assertEquals(mapOf("quality" to "1080p", "maxFps" to 30.0), host.streamProfile())
        // The LAN host's displays, listed in the tools; the second one picked.
        compose.onNodeWithText("工具").performClick()
        awaitTrue(10_000) { vm.uiState.value.remoteSources.size == 2 }
        compose.onAllNodesWithText("显示器与窗口").onLast().performScrollTo().performClick()
        compose.onNodeWithText("Second screen").performScrollTo().performClick()
        awaitTrue(20_000) {
            vm.remoteSession.mediaState.value.source?.id == "screen:display2" && vm.uiState.value.activeRemoteSourceId == "screen:display2"
        }
        assertEquals("screen:display2", host.activeDisplay())
        // 15 frames per second picked while connected: the picture starts again with it, still on the second display.
        compose.onNodeWithText("15 帧/秒").performScrollTo().performClick()
        awaitTrue(20_000) { host.streamProfile()?.get("maxFps") == 15.0 && vm.remoteSession.mediaState.value.decodedFirstFrame }
        assertEquals(15, vm.remoteSession.mediaState.value.appliedMediaProfile?.maxFps)
        assertEquals("screen:display2", vm.remoteSession.mediaState.value.source?.id)
    }

    /** Runs [block] on the view model's scope (the main looper) until it ends, and returns what it gave. */
    private fun <T> ControllerViewModel.onMain(block: suspend ControllerViewModel.() -> T): T {
        var result: Result<T>? = null
        viewModelScope.launch { result = runCatching { block() } }
        awaitTrue(30_000) { result != null }
        return result!!.getOrThrow()
    }

    private fun awaitTrue(timeoutMs: Long, done: () -> Boolean) = screens.awaitTrue(timeoutMs, done = done)
}

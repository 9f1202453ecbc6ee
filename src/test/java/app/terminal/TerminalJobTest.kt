package app.terminal

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.remote.ui.DevicePresenceUi
import app.remote.ui.DiscoveredDeviceUi
import app.remote.ui.RouteType
import com.obdavan.remote.controller.MainActivity
import com.obdavan.remote.controller.terminal.TerminalCommandBookData
import com.obdavan.remote.controller.terminal.TerminalCommandBookStore
import app.remote.ui.CommandBookAction
import java.io.File
import kotlinx.coroutines.flow.update
import lan.hostLane
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.LanHost

/**
 * J11: from the main list, a connected host's details open its terminal; a command typed and entered runs on the host
 * and its output shows; a command added to the command book runs from it and stays in the book.
 */
@RunWith(RobolectricTestRunner::class)
class TerminalJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val host = LanHost("device_standin01", "书房电脑", 0, "239.255.43.126", 0)

    @After
    fun stop() = host.stop()

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun echoRunsOnTheHostAndASavedCommandRunsFromTheBook() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get() as MainActivity
        compose.onNodeWithText("同意并继续").performClick()
        val device = DiscoveredDeviceUi(
            deviceId = "device_standin01", displayName = "书房电脑", nativeDisplayName = "书房电脑", alias = null,
            platform = "windows", address = "127.0.0.1", remotePort = host.httpPort(), pairingPort = null, pairingAvailable = false,
            trusted = true, connectionReady = true, publicConnectionReady = false, publicConnectionAllowed = false,
            publicRelayConsentAvailable = false, sessionReady = true, busy = false, fingerprint = "", capabilities = emptyList(),
            lastSeenEpochMillis = 0L, presence = DevicePresenceUi(RouteType.LAN, "", ""), accountOwned = false,
        )
        // The host's session is live: its command lane reaches the host stand-in.
        activity.viewModel.uiState.update { it.copy(devices = listOf(device), liveSessionHostId = "device_standin01", accountMode = "signed-in") }
        activity.viewModel.hostCommandLane = hostLane(host)

        compose.onNodeWithText("书房电脑").performClick()
        compose.onNodeWithText("终端").performClick()
        waitForText("书房电脑:~$", substring = true)

        compose.onNodeWithContentDescription("输入命令").performTextInput("echo hi")
        compose.onNodeWithText("回车").performClick()
        waitForText("hi")

        // A command added to the book runs from it.
        compose.onNodeWithText("命令本").performClick()
        compose.onNodeWithText("添加常用命令").performClick()
        compose.onNode(hasContentDescription("输入命令") and hasAnyAncestor(isDialog())).performTextInput("echo saved")
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText("命令本").performClick()
        compose.onNode(hasText("echo saved") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        waitForText("saved")

        // The book keeps the snippet and the host's recent commands, and a new store reads them back.
        val book = TerminalCommandBookStore(File(ApplicationProvider.getApplicationContext<Application>().filesDir, "terminal-commands-v1.json")).current
        assertTrue("echo saved" in book.snippets)
        assertEquals(listOf("echo saved", "echo hi"), book.history["device_standin01"])
    }

    /** The book takes a snippet only clean (trimmed, no secret), new, and while it holds fewer than 24. */
    @Test
    fun aSnippetIsAddedCleanNewAndUpToTwentyFour() {
        val book = TerminalCommandBookData(snippets = listOf("ls"))
        assertEquals(listOf("ls", "git log"), (CommandBookAction("  git log ", 9).invoke(book) as TerminalCommandBookData).snippets)
        assertNull(CommandBookAction("ls", 9).invoke(book))
        assertNull(CommandBookAction("login --password x", 9).invoke(book))
        assertNull(CommandBookAction("cmd 25", 9).invoke(TerminalCommandBookData(snippets = (1..24).map { "cmd $it" })))
    }
}

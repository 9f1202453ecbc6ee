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
import app.pairing.PairedHostRepository
import com.obdavan.remote.controller.MainActivity
import com.obdavan.remote.controller.terminal.TerminalCommandBookData
import com.obdavan.remote.controller.terminal.TerminalCommandBookStore
import app.remote.ui.CommandBookAction
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import lan.closeMainActivity
import lan.connectFromMainList
import lan.hostLane
import lan.probe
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
 * From the main list, a connected host's details open its terminal; a command typed and entered runs on the host
 * and its output shows; a command added to the command book runs from it and stays in the book. The remote screen's
 * tools open it as well.
 */
@RunWith(RobolectricTestRunner::class)
class TerminalJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val host = LanHost("device_standin01", "书房电脑", 0, "239.255.43.126", 0)

    private var pairedApp: android.content.Context? = null

    @After
    fun stop() {
        host.stop()
        // The activity's view model may keep this test's application for later tests: its pairing goes.
        pairedApp?.getSharedPreferences(PairedHostRepository.SharedPrefsName, 0)?.edit()?.clear()?.commit()
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun echoRunsOnTheHostAndASavedCommandRunsFromTheBook() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get() as MainActivity
        compose.onNodeWithText("同意并继续").performClick()
        // The host is paired (its record lists it on the main list), and its session is live: its command lane
        // reaches the host stand-in.
        val vm = activity.viewModel
        pairedApp = vm.appContext()
        val pairing = PairedHostRepository(vm.appContext())
        runBlocking { pairing.registerHost(probe(host).payload.identity, listOf("visual.view"), "account_12345678") }
        vm.uiState.update { it.copy(liveSessionHostId = "device_standin01", accountMode = "signed-in") }
        vm.hostCommandLane = hostLane(host)
        waitForText("书房电脑")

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

    /** The terminal is reached from the remote screen of a connected host too: its tools' 终端, over the picture. */
    @Test
    fun theRemoteScreenOpensTheHostsTerminal() {
        val activity = Robolectric.buildActivity(MainActivity::class.java)
        val vm = connectFromMainList(compose, activity, host)
        try {
            compose.onNodeWithText("工具").performClick()
            compose.onNodeWithText("终端").performScrollTo().performClick()
            waitForText("书房电脑:~$", substring = true)
            compose.onNodeWithContentDescription("输入命令").performTextInput("echo hi")
            compose.onNodeWithText("回车").performClick()
            waitForText("hi")
            assertEquals("device_standin01", vm.uiState.value.liveSessionHostId)
        } finally {
            closeMainActivity(compose, activity)
        }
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

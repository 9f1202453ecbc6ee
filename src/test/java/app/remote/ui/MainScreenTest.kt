package app.remote.ui

import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import app.account.AccountDeviceDirectory
import app.account.AccountDeviceDirectoryEntry
import app.account.AccountDevicePresence
import app.account.AccountSelection
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import com.obdavan.remote.controller.MainActivity
import kotlinx.coroutines.flow.update
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.robolectric.shadows.ShadowToast
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * After the consent the main list shows its cards; with a host in the state, the host's row replaces the empty
     * card; its "连接" opens the controller, which shows why an unpaired host cannot be connected, and cancel leads home.
     */
    @Test
    fun mainListShowsItsCardsThenTheHostAndOpensIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("同意并继续").performClick()
        compose.onNodeWithText("扫一扫").assertExists()
        compose.onNodeWithText("还没有可连接的电脑").assertExists()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("意见反馈"))

        // The account's directory lists the host (the main list's rows come from it, the LAN and the pairings).
        val host = AccountDeviceDirectoryEntry(
            "device_standin01", "书房电脑", "windows", "1.0.38", listOf("host"), "ed25519", "", "", "2026-01-01T00:00:00.000Z",
            "2026-01-01T00:00:00.000Z", null, AccountDevicePresence(AccountSelection.ONLINE, "2026-01-01T00:00:00.000Z", "2099-01-01T00:00:00.000Z"),
        )
        listHost(controller.get() as MainActivity, host)
        compose.onNodeWithText("还没有可连接的电脑").assertDoesNotExist()
        // Online through the relay (the directory's presence), though the LAN does not hear it.
        compose.onNodeWithText("windows · 在线").assertExists()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("意见反馈"))

        compose.onNodeWithText("连接").performClick()
        compose.onNodeWithText("重试").assertExists()
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("书房电脑").assertExists()
    }

    /**
     * The connect error path (ConnectionGate): an account host that no route reaches is refused after the list's
     * refresh, with the offline notice, and the controller stays closed; a second tap within 2 s of that refresh is
     * refused at once.
     */
    @Test
    fun aHostThatNoRouteReachesIsRefusedAsOffline() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("同意并继续").performClick()
        val host = AccountDeviceDirectoryEntry(
            "device_standin02", "卧室电脑", "windows", "1.0.38", listOf("host"), "ed25519", "", "", "2026-01-01T00:00:00.000Z",
            "2026-01-01T00:00:00.000Z", null, AccountDevicePresence(AccountSelection.OFFLINE, "2026-01-01T00:00:00.000Z", null),
        )
        listHost(controller.get() as MainActivity, host)
        compose.onNodeWithText("windows · 离线").assertExists()

        compose.onNodeWithText("连接").performClick()
        awaitTrue(15_000) { ShadowToast.shownToastCount() == 1 }
        assertEquals("电脑当前不在线，请确认电脑已开机并联网后重试", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("重试").assertDoesNotExist()
        compose.onNodeWithText("连接").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        assertEquals(2, ShadowToast.shownToastCount())
        compose.onNodeWithText("卧室电脑").assertExists()
    }

    /** The menu's «连接状态» names the phone's network (Robolectric's phone is on a mobile network). */
    @Test
    fun theConnectionStatusNamesThePhonesNetwork() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("同意并继续").performClick()
        compose.onAllNodesWithText("菜单")[0].performClick()
        compose.onAllNodesWithText("菜单")[1].performClick()
        compose.onNodeWithText("连接状态").performScrollTo().performClick()
        compose.onNodeWithText("网络：移动网络").assertExists()
    }

    /** The account's directory lists [host] (the main list's rows come from it, the LAN and the pairings). */
    private fun listHost(main: MainActivity, host: AccountDeviceDirectoryEntry) {
        val directory = AccountDeviceDirectory(1, "account_12345678", 1L, "2026-01-01T00:00:00.000Z", listOf(host))
        main.viewModel.uiState.update { it.copy(accountDeviceDirectory = directory) }
        compose.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText(host.displayName).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Runs the main looper, its clock and real time on, until [done] holds. */
    private fun awaitTrue(timeoutMs: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "not reached in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
    }

    /** The feedback card opens the feedback form; the menu's sign-in opens the phone sign-in page. */
    @Test
    fun theFeedbackCardAndTheMenusSignInOpenTheirPages() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("同意并继续").performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("意见反馈"))
        compose.onNodeWithText("意见反馈").performClick()
        compose.onNodeWithText("反馈内容").assertExists()
        Espresso.pressBack()
        compose.onNodeWithText("反馈内容").assertDoesNotExist()

        compose.onAllNodesWithText("菜单")[0].performClick()
        compose.onAllNodesWithText("菜单")[1].performClick()
        compose.onNodeWithText("登录").performClick()
        compose.onNodeWithText("获取验证码").assertExists()
    }
}

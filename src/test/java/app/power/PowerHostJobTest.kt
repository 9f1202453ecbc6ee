package app.power

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import lan.MainListHostTest
import lan.awaitUi
import lan.connectFromMainList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * On the remote screen: the tools' power menu lists the host's actions; restart is authorized first (a reconnect),
 * then prepared by the host, confirmed, and the host reports the commit accepted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PowerHostJobTest : MainListHostTest("device_standin05") {
    @Test
    fun aConfirmedRestartIsAcceptedByTheHost() {
        val vm = connectFromMainList(compose, activity, host)
        compose.onNodeWithText("工具").performClick()
        awaitUi(compose, 10_000) { compose.onAllNodesWithText("重启").fetchSemanticsNodes().isNotEmpty() }
        // Restart is not authorized yet: the confirm authorizes it and reconnects; the menu then asks the new session
        // for its actions (every 2 s of the screen's clock).
        compose.onNodeWithText("重启").performScrollTo().performClick()
        awaitUi(compose, 10_000) { vm.uiState.value.remotePower.phase == "authorize" }
        compose.onNode(hasText("确认") and hasAnyAncestor(isDialog())).performClick()
        awaitUi(compose, 30_000) {
            compose.mainClock.advanceTimeBy(2_000)
            "system.restart" in vm.uiState.value.authorizedPowerActions && compose.onAllNodesWithText("重启").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("重启").performScrollTo().performClick()
        awaitUi(compose, 30_000) { vm.uiState.value.remotePower.phase == "confirm" }
        compose.onNodeWithText("确定要重启「书房电脑」吗？").assertExists()
        // The host carries the restart out but its reply leaves the outcome open: the status row shows it as unknown,
        // and its query asks the host again (power.status).
        host.powerReplyPending = true
        compose.onNode(hasText("确认") and hasAnyAncestor(isDialog())).performClick()
        awaitUi(compose, 10_000) { vm.uiState.value.remotePower.phase == "unknown" }
        compose.onNodeWithText("查询结果").performScrollTo().performClick()
        awaitUi(compose, 10_000) { vm.uiState.value.remotePower.phase == "done" }
        compose.onNodeWithText("电脑正在重启").assertExists()

        val (target, action, operationId) = checkNotNull(vm.pendingPowerRequest)
        assertEquals("accepted", runBlocking { vm.sendPowerCommand("power.status", target, action, operationId, null) }.state)
    }
}

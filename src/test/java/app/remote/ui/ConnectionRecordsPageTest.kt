package app.remote.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15: the account's connection records, by day, and only one controller's once it is chosen as the filter. */
@RunWith(RobolectricTestRunner::class)
class ConnectionRecordsPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun exists(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun recordsAreGroupedByDayAndFilteredByController() {
        SignedInAccount().use { account -> test(account) }
    }

    /** A device removed from the account loads no records: it shows the removal notice, not a failed list. */
    @Test
    fun removedDeviceShowsItsRemoval() {
        SignedInAccount().use { account ->
            kotlinx.coroutines.runBlocking { account.vm.accountService!!.claimDevice() }
            account.server.removeDevices("+86" + account.phone, "书房平板")
            account.vm.refreshConnectionRecords()
            account.idle { !account.vm.uiState.value.connectionRecords.loading }
            val state = account.vm.uiState.value
            check(!state.connectionRecords.failed) { "the removal showed as a failed list" }
            check(state.accountDeviceRemoval?.byDisplayName == "书房平板") { "no removal notice" }
        }
    }

    private fun test(account: SignedInAccount) {
        val phone = "+86" + account.phone
        val tablet = account.server.addLoginDevice(phone, "书房平板", "android", "tablet")
        val now = Instant.now()
        account.server.recordConnection(phone, "device_host_study01", "书房电脑", tablet, "书房平板", now.minusSeconds(1), 300)
        account.server.recordConnection(
            phone, "device_host_office1", "办公室电脑", "device_phone_older1", "旧手机", now.minus(1, ChronoUnit.DAYS), 600,
        )
        showAccountScreen(account.vm)
        compose.onNodeWithText("账号与安全").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("连接记录"))
        compose.onNodeWithText("连接记录").performClick()
        compose.awaitApp { exists("书房电脑") && exists("办公室电脑") }
        compose.onNodeWithText("今天").assertExists()
        compose.onNodeWithText("昨天").assertExists()

        // The controller filter offers the account's login devices.
        compose.awaitApp { account.vm.uiState.value.loginDevices.list != null }
        compose.onNodeWithText("空闲").performClick()
        compose.onNodeWithText("书房平板").performClick()
        // The filtered list reloads: only the chosen controller's record comes back.
        compose.awaitApp { !exists("办公室电脑") && exists("书房电脑") }
    }
}

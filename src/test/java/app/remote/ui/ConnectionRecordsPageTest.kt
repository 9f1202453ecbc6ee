package app.remote.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.obdavan.remote.controller.MainActivity
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import standin.AccountServer

/** The account's connection records, by day, and only one controller's once it is chosen as the filter. */
@RunWith(RobolectricTestRunner::class)
class ConnectionRecordsPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun exists(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun recordsAreGroupedByDayAndFilteredByController() {
        withSignedInApp(::test)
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

    /** From the app's start, signed in: menu, 设置, 账号与安全, then its records row. */
    private fun test(app: ActivityController<MainActivity>, server: AccountServer) {
        val phone = "+8613800138000"
        val tablet = server.addLoginDevice(phone, "书房平板", "android", "tablet")
        val now = Instant.now()
        server.recordConnection(phone, "device_host_study01", "书房电脑", tablet, "书房平板", now.minusSeconds(1), 300)
        server.recordConnection(
            phone, "device_host_office1", "办公室电脑", "device_phone_older1", "旧手机", now.minus(1, ChronoUnit.DAYS), 600,
        )
        compose.openSettingsPage(app, "账号与安全")
        val vm = app.get().viewModel
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("连接记录"))
        compose.onNodeWithText("连接记录").performClick()
        compose.awaitApp { exists("书房电脑") && exists("办公室电脑") }
        compose.onNodeWithText("今天").assertExists()
        compose.onNodeWithText("昨天").assertExists()

        // The controller filter offers the account's login devices.
        compose.awaitApp { vm.uiState.value.loginDevices.list != null }
        compose.onNodeWithText("空闲").performClick()
        compose.onNodeWithText("书房平板").performClick()
        // The filtered list reloads: only the chosen controller's record comes back.
        compose.awaitApp { !exists("办公室电脑") && exists("书房电脑") }
    }
}

package app.remote.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A relay session that the host closes as taken over by another device shows the taken-over dialog on the remote
 * screen, not a connect failure; its «重新连接» connects to the host again. A running relay session whose host stops
 * ends with the connection lost.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class RemoteTakenOverTest : RelayScreenTest("device_standin07") {
    @Test
    fun aTakenOverSessionShowsTheDialogAndReconnects() {
        host.takenOver = true
        val (_, vm) = screens.relayScreen(relay, host, "device_standin07")
        screens.awaitTrue(40_000, { vm.uiState.value.toString() }) { vm.uiState.value.remoteTakenOver != null }
        assertFalse(vm.uiState.value.connectionFailed)
        assertEquals("device_standin07", vm.uiState.value.remoteTakenOver?.hostId)
        screens.awaitTrue(5_000) { compose.onAllNodesWithText("其他设备已接管这台电脑").fetchSemanticsNodes().isNotEmpty() }

        // The host is free again: «重新连接» connects to it, and the dialog goes.
        host.takenOver = false
        compose.onNodeWithText("重新连接").performClick()
        screens.awaitTrue(40_000, { vm.uiState.value.connectionFailure.toString() }) {
            vm.uiState.value.liveSessionHostId == "device_standin07"
        }
        assertNull(vm.uiState.value.remoteTakenOver)
        assertEquals(0, compose.onAllNodesWithText("其他设备已接管这台电脑").fetchSemanticsNodes().size)
    }

    @Test
    fun aRunningSessionWhoseHostStopsEndsAsLost() {
        val (_, vm) = screens.relayScreen(relay, host, "device_standin07")
        screens.awaitTrue(40_000, { vm.uiState.value.toString() }) { vm.uiState.value.liveSessionHostId == "device_standin07" }
        host.stop()
        screens.awaitTrue(20_000, { vm.uiState.value.toString() }) { vm.uiState.value.connectionFailure == "connection-lost" }
        assertNull(vm.uiState.value.liveSessionHostId)
        screens.awaitTrue(5_000) { compose.onAllNodesWithText("连接已断开", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}

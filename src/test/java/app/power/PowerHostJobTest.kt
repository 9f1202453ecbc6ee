package app.power

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import lan.hostLane
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LanHost

/**
 * J10 against the host stand-in: over the live session's command lane (the host's control-results), the host offers
 * restart, prepares it, the user confirms and the commit is accepted; the host then reports it accepted.
 */
@RunWith(RobolectricTestRunner::class)
class PowerHostJobTest {
    private val host = LanHost("device_standin05", "书房电脑", 0, "239.255.43.126", 0)

    @After
    fun stop() = host.stop()

    @Test
    fun aConfirmedRestartIsAcceptedByTheHost() {
        val vm = ControllerViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.uiState.update { it.copy(liveSessionHostId = "device_standin05", authorizedPowerActions = setOf("system.restart")) }
        vm.hostCommandLane = hostLane(host)

        runBlocking { vm.runPowerAction("device_standin05", "restart") }
        assertEquals("confirm", vm.uiState.value.remotePower.phase)
        vm.confirmRemotePower()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("done", vm.uiState.value.remotePower.phase)

        val (target, action, operationId) = checkNotNull(vm.pendingPowerRequest)
        val status = runBlocking { vm.sendPowerCommand("power.status", target, action, operationId, null) }
        assertEquals("accepted", status.state)
    }
}

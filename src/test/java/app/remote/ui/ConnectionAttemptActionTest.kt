package app.remote.ui

import androidx.compose.runtime.mutableStateOf
import app.power.PowerHandler
import app.power.PowerRequests
import app.power.PreparePhase
import app.power.PreparePowerController
import app.power.PreparePowerUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConnectionAttemptActionTest {
    private val host = object : PowerHandler {
        override suspend fun dispatch(message: JsonObject): JsonObject = error("no host")

        override suspend fun close() = Unit
    }

    @Test
    fun aClickWithAPendingRequestShowsItAsUnknownAndABusyPhaseStartsNoSecondCheck() {
        val power = PreparePowerController(CoroutineScope(Dispatchers.Unconfined), host)
        val shown = mutableStateOf<Any?>(null)
        power.activeRequest = Pair("op-1", "restart")
        ConnectionAttemptAction(false, power, "重启", shown).invoke()
        assertEquals("重启", shown.value)
        assertEquals(
            PreparePowerUiState(PreparePhase.UNKNOWN, emptySet(), "restart", PowerRequests.defaultMessage),
            power.state.value,
        )

        power.activeRequest = null
        power.setPhase(PreparePhase.SENDING, null)
        ConnectionAttemptAction(false, power, "关机", shown).invoke()
        assertEquals(PreparePhase.SENDING, power.state.value.phase)
        assertNull(power.pendingJob)
    }
}

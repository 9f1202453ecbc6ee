package app.power

import app.remote.ui.RemotePowerResult
import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The remote power flow: the host's availability answer offers actions, its result settles the phase. */
class PreparePowerControllerTest {
    private class Host : PowerHandler {
        var asked: JsonObject? = null
        override suspend fun dispatch(message: JsonObject): JsonObject {
            asked = message
            return buildJsonObject {
                put("version", 1)
                put("type", "power.availability-result")
                putJsonArray("actions") { add(JsonPrimitive("restart")); add(JsonPrimitive("shutdown")) }
            }
        }

        override suspend fun close() {}
    }

    @Test
    fun availabilityOffersTheHostsActionsAndTheHostsAnswerSettlesThePhase() = runTest {
        val host = Host()
        val controller = PreparePowerController(this, host)
        controller.startCheck()
        assertEquals(PreparePhase.CHECKING, controller.state.value.phase)
        advanceUntilIdle()
        assertEquals(PowerRequests.buildAvailabilityRequest(), host.asked)
        assertEquals(PreparePhase.AVAILABLE, controller.state.value.phase)
        assertEquals(setOf("restart", "shutdown"), controller.state.value.actions)

        controller.activeRequest = Pair("host-1", "restart")
        controller.handleResponse(Result.success(RemotePowerResult("op", "restart", "rejected", "operation-conflict", null, null)))
        assertNull(controller.activeRequest)
        assertEquals(PreparePhase.NOT_EXECUTED, controller.state.value.phase)
        assertEquals(ResourceString(R.string.power_failure_retry_later), controller.state.value.message)

        controller.activeRequest = Pair("host-1", "restart")
        controller.handleResponse(Result.failure(IllegalStateException("channel lost")))
        assertEquals(Pair("host-1", "restart"), controller.activeRequest)
        assertEquals(PreparePhase.UNKNOWN, controller.state.value.phase)
    }
}

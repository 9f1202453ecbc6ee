package app.power

import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The remote power flow: availability, then prepare → commit, and a status query when the outcome is unclear. */
class PreparePowerControllerTest {
    /** A host that offers both actions, prepares with a token and answers the commit with [commitState]. */
    private class Host(var commitState: String) : PowerHandler {
        val sent = mutableListOf<JsonObject>()
        override suspend fun dispatch(message: JsonObject): JsonObject {
            sent += message
            val type = message.getValue("type").jsonPrimitive.content
            if (type == "power.availability") return buildJsonObject {
                put("version", 1)
                put("type", "power.availability-result")
                putJsonArray("actions") { add(JsonPrimitive("restart")); add(JsonPrimitive("shutdown")) }
            }
            val state = when (type) {
                "power.prepare" -> "prepared"
                "power.commit" -> commitState
                else -> "accepted"
            }
            return buildJsonObject {
                put("version", 1)
                put("type", "power.result")
                put("operationId", message.getValue("operationId"))
                put("action", message.getValue("action"))
                put("state", state)
                put("reason", "none")
                if (state == "prepared") {
                    put("expiresAtMs", 60_000)
                    put("prepareToken", "k".repeat(43))
                }
            }
        }

        override suspend fun close() {}
    }

    @Test
    fun confirmedActionIsPreparedCommittedAndAnUnclearOutcomeIsQueried() = runTest {
        val host = Host(commitState = "outcome-unknown")
        val controller = PreparePowerController(this, host)
        controller.startCheck()
        advanceUntilIdle()
        assertEquals(PreparePhase.AVAILABLE, controller.state.value.phase)
        assertEquals(setOf("restart", "shutdown"), controller.state.value.actions)

        controller.sendAndAwait("restart", 0L)
        assertEquals(listOf("power.prepare", "power.commit"), host.sent.drop(1).map { it.getValue("type").jsonPrimitive.content })
        assertEquals(JsonPrimitive("k".repeat(43)), host.sent.last()["prepareToken"])
        assertEquals(PreparePhase.UNKNOWN, controller.state.value.phase)
        val (operationId, action) = controller.activeRequest!!
        assertEquals("restart", action)

        controller.handleResponse(action, operationId)
        assertEquals(JsonPrimitive(operationId), host.sent.last()["operationId"])
        assertEquals(PreparePhase.ACCEPTED, controller.state.value.phase)
        assertNull(controller.activeRequest)
    }
}

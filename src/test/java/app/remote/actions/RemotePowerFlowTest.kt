package app.remote.actions

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** In the live session: the host prepares a restart, the user confirms it, the commit's answer settles it. */
@RunWith(RobolectricTestRunner::class)
class RemotePowerFlowTest {
    @Test
    fun confirmedRestartIsCommittedWithThePrepareToken() {
        val vm = ControllerViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.uiState.update { it.copy(liveSessionHostId = "pc-1", authorizedPowerActions = setOf("system.restart")) }
        val token = "A".repeat(43)
        val sent = mutableListOf<JsonObject>()
        // The host's side of the lane: it offers restart, prepares it and accepts the commit.
        vm.hostCommandLane = { type, body ->
            sent += body
            if (type == "power.availability") {
                buildJsonObject { put("version", 1); put("type", "power.availability-result"); put("actions", buildJsonArray { add(JsonPrimitive("restart")) }) }
            } else {
                val prepared = type == "power.prepare"
                buildJsonObject {
                    put("version", 1); put("type", "power.result"); put("operationId", body.getValue("operationId")); put("action", "restart")
                    put("state", if (prepared) "prepared" else "accepted"); put("reason", "none")
                    if (prepared) { put("expiresAtMs", System.currentTimeMillis() + 60_000); put("prepareToken", token) }
                }
            }
        }

        runBlocking { vm.runPowerAction("pc-1", "restart") }
        assertEquals("confirm", vm.uiState.value.remotePower.phase)
        vm.confirmRemotePower()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("done", vm.uiState.value.remotePower.phase)
        assertEquals(listOf("power.availability", "power.prepare", "power.commit"), sent.map { it.getValue("type").jsonPrimitive.content })
        assertEquals(token, sent.last().getValue("prepareToken").jsonPrimitive.content)
    }
}

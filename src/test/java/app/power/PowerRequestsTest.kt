package app.power

import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class PowerRequestsTest {
    @Test
    fun onlyCommitAndCancelCarryThePrepareToken() {
        val commit = PowerRequests.buildRequest("power.commit", "op-1", "restart", "token-1")
        assertEquals(JsonPrimitive("token-1"), commit["prepareToken"])
        assertNull(PowerRequests.buildRequest("power.prepare", "op-1", "shutdown", null)["prepareToken"])
        assertThrows(IllegalArgumentException::class.java) {
            PowerRequests.buildRequest("power.cancel", "op-1", "restart", null)
        }
        assertThrows(IllegalArgumentException::class.java) {
            PowerRequests.buildRequest("power.prepare", "op-1", "restart", "token-1")
        }
        assertThrows(IllegalArgumentException::class.java) {
            PowerRequests.buildRequest("power.prepare", "op-1", "sleep", null)
        }
    }

    @Test
    fun hostRefusalReasonsMapToTheirMessages() {
        assertEquals(ResourceString(R.string.power_failure_retry_later), PowerRequests.failureMessage("operation-conflict"))
        assertEquals(ResourceString(R.string.power_failure_host_permission), PowerRequests.failureMessage("capability-required"))
        assertEquals(ResourceString(R.string.power_failure_unsupported), PowerRequests.failureMessage("unsupported"))
        assertEquals(ResourceString(R.string.power_failure_state_changed), PowerRequests.failureMessage("whatever"))
    }
}

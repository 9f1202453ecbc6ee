package app.remote.ui

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The host's power availability reply: exact keys, numeric version, reason excludes actions. */
class RemotePowerParserTest {
    private fun parse(json: String) = RemotePowerParser.parseAvailability(Json.parseToJsonElement(json).jsonObject)

    @Test
    fun availableActionsAreReadInAnyOrder() {
        val availability = parse("""{"version":1,"type":"power.availability-result","actions":["shutdown","restart"]}""")
        assertEquals(RemotePowerAvailability(null, setOf("restart", "shutdown")), availability)
    }

    @Test
    fun malformedRepliesAreRejected() {
        // A quoted version, a repeated action and a reason beside actions each fail.
        listOf(
            """{"version":"1","type":"power.availability-result","actions":[]}""",
            """{"version":1,"type":"power.availability-result","actions":["restart","restart"]}""",
            """{"version":1,"type":"power.availability-result","actions":["restart"],"unavailableReason":"permission-required"}""",
        ).forEach { assertThrows(IllegalArgumentException::class.java) { parse(it) } }
        assertEquals("permission-required", parse("""{"version":1,"type":"power.availability-result","actions":[],"unavailableReason":"permission-required"}""").unavailableReason)
    }
}

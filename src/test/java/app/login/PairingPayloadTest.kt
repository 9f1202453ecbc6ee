package app.login

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PairingPayloadTest {
    private val id = "tvp_" + "a".repeat(43)

    @Test
    fun responseMustEchoThePairingIdWithNumericSchemaOne() {
        val good = Json.parseToJsonElement("""{"schemaVersion":1,"pairingId":"$id","status":"ok"}""")
        assertEquals("ok", good.requireSchema(id, "status").requireString("status"))
        for (bad in listOf(
            """{"schemaVersion":"1","pairingId":"$id","status":"ok"}""",
            """{"schemaVersion":1,"pairingId":"tvp_${"b".repeat(43)}","status":"ok"}""",
            """{"schemaVersion":1,"pairingId":"$id","status":"ok","extra":1}""",
        )) {
            assertThrows(InvalidQrLoginResponseException::class.java) {
                Json.parseToJsonElement(bad).requireSchema(id, "status")
            }
        }
    }
}

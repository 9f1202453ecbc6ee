package app.remote.ui

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The host's TV catalog as the show-on-TV picker reads it. */
class TvCatalogParseTest {
    @Test
    fun keepsOnlyValidDistinctDevicesAndDefaultsToIdle() {
        val id = "device_tv_" + "a".repeat(64)
        val root = Json.parseToJsonElement(
            """{"devices":[{"deviceId":"$id","name":"客厅"},{"deviceId":"$id","name":"重复"},""" +
                """{"deviceId":"device_tv_XYZ","name":"坏"},{"deviceId":"device_tv_${"b".repeat(64)}","name":" "}]}""",
        ).jsonObject
        val catalog = parseTvCatalog(root)
        assertEquals(listOf(TvDevice(id, "客厅")), catalog.devices)
        assertNull(catalog.activeDeviceId)
        assertEquals("idle", catalog.state)
    }
}

package app.session

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NumberUtilsTest {
    private val hostFps = listOf(15, 30, 60, 90, 120, 144)

    @Test
    fun fpsAbove60NeedsHighFpsHostAndController() {
        assertEquals("legacy-host", NumberUtils.unavailableReason(90, null, 144.0, 144, null, true))
        assertEquals("plan", NumberUtils.unavailableReason(90, hostFps, 144.0, 144, null, false))
        assertEquals("host-display", NumberUtils.unavailableReason(90, listOf(15, 30, 60), 144.0, 144, null, true))
        assertEquals("controller-display", NumberUtils.unavailableReason(90, hostFps, 59.94, 144, null, true))
        assertEquals("controller-decoder", NumberUtils.unavailableReason(120, hostFps, 144.0, 90, null, true))
        assertEquals("relay", NumberUtils.unavailableReason(90, hostFps, 144.0, 144, 60, true))
        assertNull(NumberUtils.unavailableReason(144, hostFps, 143.9, 144, null, true))
        assertNull(NumberUtils.unavailableReason(60, null, null, null, 15, false))
    }

    @Test
    fun planLimitMarksRungsAboveItButAReasonOutranksThePlan() {
        val options = NumberUtils.buildAvailability(listOf(15, 30, 60), 30, 144.0, 144, null, true)
        assertEquals(NumberUtils.fpsValues, options.map { it.fps })
        assertEquals(
            listOf(
                Availability.AVAILABLE, Availability.AVAILABLE, Availability.PLAN,
                Availability.UNAVAILABLE, Availability.UNAVAILABLE, Availability.UNAVAILABLE,
            ),
            options.map { it.state },
        )
    }

    @Test
    fun fpsFloorToleratesOneHertzAndNeverDropsBelow15() {
        assertEquals(60, NumberUtils.fpsFloor(59.94))
        assertEquals(30, NumberUtils.fpsFloor(58.0))
        assertEquals(15, NumberUtils.fpsFloor(5.0))
        assertEquals(15, NumberUtils.fpsFloor(Double.NaN))
    }

    private fun snapshot(fps: String): JsonElement = Json.parseToJsonElement(
        """{"revision":3,"requested":null,"limits":["relay","bogus"],
        "applied":{"width":1920,"height":1080,"maxFps":60,"encoderFps":0,"bitrateCapKbps":8000,"codec":"h264"},
        "caps":{"displayHz":144,"fps":$fps,"bitrateModes":["custom","standard"],"rasterBox":true,"adaptive":false}}""",
    )

    @Test
    fun snapshotKeepsKnownFpsRungsAndNeedsTheBaseOnes() {
        val state = NumberUtils.parseSnapshot(snapshot("[144,75,60,30,15,30]"))!!
        assertEquals(listOf(15, 30, 60, 144), state.caps.fps)
        assertEquals(listOf("standard", "custom"), state.caps.bitrateModes)
        assertEquals(listOf("relay"), state.limits)
        assertNull(NumberUtils.parseSnapshot(snapshot("[30,60,120]")))
    }
}

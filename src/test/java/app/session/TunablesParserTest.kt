package app.session

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class TunablesParserTest {
    private fun parse(json: String) = TunablesParser.parseTunables(Json.parseToJsonElement(json))

    private fun adaptive(fields: String) = parse("""{"schemaVersion":1,"adaptive":{$fields}}""").adaptive

    private val token = "sq1." + "a".repeat(22) + ".0123456789.c." + "b".repeat(43)

    @Test
    fun onlySchemaVersionOneIsRead() {
        assertSame(SessionTunables.DEFAULT, parse("""{"schemaVersion":2,"revision":5}"""))
        assertSame(SessionTunables.DEFAULT, parse("""{"schemaVersion":"1","revision":5}"""))
        assertSame(SessionTunables.DEFAULT, parse("""{"revision":5}"""))
        assertEquals(5, parse("""{"schemaVersion":1,"revision":5}""").revision)
    }

    @Test
    fun revisionMustBeAWholeNonNegativeNumber() {
        assertEquals(0, parse("""{"schemaVersion":1,"revision":3.5}""").revision)
        assertEquals(0, parse("""{"schemaVersion":1,"revision":-1}""").revision)
    }

    @Test
    fun telemetryNeedsLiteralTrueAndAValidToken() {
        val on = parse("""{"schemaVersion":1,"telemetry":{"enabled":true,"token":"$token","failureStage":1}}""").telemetry
        assertTrue(on.enabled)
        assertEquals(token, on.name)
        assertTrue(on.debug)
        assertFalse(parse("""{"schemaVersion":1,"telemetry":{"enabled":"true","token":"$token"}}""").telemetry.enabled)
        assertFalse(parse("""{"schemaVersion":1,"telemetry":{"enabled":true,"token":"x$token"}}""").telemetry.enabled)
        assertFalse(
            parse("""{"schemaVersion":1,"telemetry":{"enabled":true,"token":"$token","failureStage":1.0}}""").telemetry.debug,
        )
    }

    @Test
    fun scalarsAreClampedThenRoundedHalfUp() {
        val scalars = adaptive(""""settleMs":6000.5,"rttCongestedMs":1,"rttCleanMs":1,"upFraction":9,"downFraction":"0.3"""").scalars
        assertEquals(6001.0, scalars.getValue("settleMs"), 0.0)
        assertEquals(50.0, scalars.getValue("rttCongestedMs"), 0.0)
        assertEquals(1.5, scalars.getValue("upFraction"), 0.0)
        assertEquals(0.4, scalars.getValue("downFraction"), 0.0)
    }

    @Test
    fun anOutOfOrderRelationRevertsTheWholeAdaptiveBlock() {
        assertEquals(SessionTunables.defaultAdaptive, adaptive(""""settleMs":100,"severeFraction":0.5"""))
        assertEquals(100.0, adaptive(""""settleMs":100,"severeFraction":0.3""").scalars.getValue("settleMs"), 0.0)
    }

    @Test
    fun bitrateRowsNeedFourEntriesEachClampedOrFallingBackAtItsIndex() {
        val fallback = listOf(1, 2, 3, 4)
        fun rows(json: String): List<Int> = TunablesParser.parseBitrates(Json.parseToJsonElement(json), fallback)
        assertEquals(listOf(500, 7500, 200000, 4), rows("""[123.4, 7499.6, 1e9, "9000"]"""))
        assertEquals(fallback, rows("[1000, 2000, 3000]"))
        val level: JsonElement = Json.parseToJsonElement("""{"fps30":[600,700,800,900]}""")
        val parsed = adaptive(""""levelBitratesKbps":{"2k":$level}""").levelBitratesKbps
        assertEquals(listOf(600, 700, 800, 900), parsed.getValue("2k").fps30)
        assertEquals(SessionTunables.levelBitrates.getValue("2k").fps60, parsed.getValue("2k").fps60)
        assertEquals(SessionTunables.levelBitrates.getValue("4k"), parsed.getValue("4k"))
    }
}

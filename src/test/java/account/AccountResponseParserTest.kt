package account

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class AccountResponseParserTest {
    private val t = "2026-01-01T12:00:00.000Z"

    private fun device(id: String, current: Boolean, vararg changes: Pair<String, JsonElement?>): JsonObject {
        val base = mapOf(
            "deviceId" to JsonPrimitive(id), "displayName" to JsonPrimitive("Phone"), "kind" to JsonPrimitive("phone"),
            "platform" to JsonPrimitive("android"), "osVersion" to JsonNull, "appVersion" to JsonPrimitive("1.0"),
            "online" to JsonPrimitive(true), "lastActiveAt" to JsonPrimitive(t), "claimedAt" to JsonPrimitive(t),
            "current" to JsonPrimitive(current), "hostDeviceId" to JsonNull, "hostBound" to JsonPrimitive(false),
        )
        return JsonObject(change(base, changes))
    }

    private fun change(base: Map<String, JsonElement>, changes: Array<out Pair<String, JsonElement?>>): Map<String, JsonElement> {
        val map = LinkedHashMap(base)
        for ((key, value) in changes) if (value == null) map.remove(key) else map[key] = value
        return map
    }

    private fun response(devices: List<JsonElement> = listOf(device("device_current1", true)), vararg changes: Pair<String, JsonElement?>) =
        JsonObject(change(mapOf(
            "schemaVersion" to JsonPrimitive(1), "accountId" to JsonPrimitive("account_abcdefgh"), "generatedAt" to JsonPrimitive(t),
            "currentDeviceId" to JsonPrimitive("device_current1"), "verification" to JsonObject(mapOf("verifiedUntil" to JsonNull)),
            "devices" to JsonArray(devices),
        ), changes))

    private fun assertRejected(root: JsonElement) {
        try {
            AccountResponseParser.parseLoginDevices(root)
            fail("accepted $root")
        } catch (e: ApiErrorException) {
            assertEquals("invalid-login-devices-response", e.code)
        }
    }

    @Test
    fun wellFormedDeviceListParses() {
        val parsed = AccountResponseParser.parseLoginDevices(response())
        assertEquals("device_current1", parsed.devices.single().deviceId)
        assertNull(parsed.verifiedUntil)
        val unknownKind = response(listOf(device("device_current1", true, "kind" to JsonPrimitive("unknown"))))
        assertEquals("unknown", AccountResponseParser.parseLoginDevices(unknownKind).devices.single().kind)
    }

    @Test
    fun missingOrExtraKeysAreRejected() {
        assertRejected(response(changes = arrayOf("generatedAt" to null)))
        assertRejected(response(changes = arrayOf("extra" to JsonPrimitive(1))))
        assertRejected(response(listOf(device("device_current1", true, "osVersion" to null))))
        assertRejected(response(listOf(device("device_current1", true, "note" to JsonPrimitive("x")))))
    }

    @Test
    fun mistypedValuesAreNotCoerced() {
        assertRejected(response(changes = arrayOf("schemaVersion" to JsonPrimitive("1"))))
        assertRejected(response(listOf(device("device_current1", true, "online" to JsonPrimitive("true")))))
        assertRejected(response(listOf(device("device_current1", true, "appVersion" to JsonPrimitive(1)))))
        assertRejected(response(listOf(device("device_current1", true, "claimedAt" to JsonNull))))
    }

    @Test
    fun timestampsMustBeInTheCanonicalForm() {
        assertRejected(response(changes = arrayOf("generatedAt" to JsonPrimitive("2026-01-01T12:00:00Z"))))
    }

    @Test
    fun fieldValuesOutsideTheirSetsOrPatternsAreRejected() {
        assertRejected(response(listOf(device("device_current1", true, "kind" to JsonPrimitive("watch")))))
        assertRejected(response(listOf(device("device_current1", true, "displayName" to JsonPrimitive(" Phone")))))
        assertRejected(response(changes = arrayOf("accountId" to JsonPrimitive("account_x"))))
    }

    @Test
    fun hostBoundDeviceMustNameItsHost() {
        assertRejected(response(listOf(device("device_current1", true, "hostBound" to JsonPrimitive(true)))))
    }

    @Test
    fun deviceAndHostIdsMustBeUnique() {
        assertRejected(response(listOf(device("device_current1", true), device("device_current1", false))))
        assertRejected(response(listOf(
            device("device_current1", true),
            device("device_other001", false, "hostDeviceId" to JsonPrimitive("device_current1")),
        )))
    }

    @Test
    fun exactlyOneCurrentDeviceMatchingCurrentDeviceId() {
        assertRejected(response(listOf(device("device_current1", true), device("device_other001", true))))
        assertRejected(response(listOf(device("device_current1", false))))
    }

    @Test
    fun listsOverOneThousandDevicesAreRejected() {
        assertRejected(response(List(1_001) { i -> if (i == 0) device("device_current1", true) else device("device_other%04d".format(i), false) }))
    }

    @Test
    fun unreadableErrorBodiesFallBackToStatusCodes() {
        assertEquals("account-auth-required", AccountResponseParser.parseAccountError(401, "x").code)
        assertEquals("login-device-verification-rate-limited", AccountResponseParser.parseAccountError(429, "{}").code)
        assertEquals("login-device-service-unavailable", AccountResponseParser.parseAccountError(503, "").code)
        assertEquals("account-operation-http-404",
            AccountResponseParser.parseAccountError(404, """{"schemaVersion":2,"error":{"code":"some-code"}}""").code)
        assertEquals("account-operation-http-400",
            AccountResponseParser.parseAccountError(400, """{"schemaVersion":1,"error":{"code":"Bad Code"}}""").code)
    }

    @Test
    fun removalNoticeIsReadOnlyForTheRemovedCode() {
        val removal = """"removal":{"removedAt":"$t","byDisplayName":"Laptop"}"""
        val removed = AccountResponseParser.parseAccountError(403, """{"schemaVersion":1,"error":{"code":"account-device-removed",$removal}}""")
        assertEquals("Laptop", removed.removal?.byDisplayName)
        assertNull(AccountResponseParser.parseAccountError(403, """{"schemaVersion":1,"error":{"code":"other",$removal}}""").removal)
    }

    @Test
    fun quotedOrOutOfRangeCountersBecomeNull() {
        val failure = AccountResponseParser.parseAccountError(429,
            """{"schemaVersion":1,"error":{"code":"login-code-invalid","attemptsLeft":"3","retryAfterSeconds":3601}}""")
        assertEquals("login-code-invalid", failure.code)
        assertNull(failure.attemptsLeft)
        assertNull(failure.retryAfterSeconds)
    }

    @Test
    fun limitIsReadOnlyForLimitCodes() {
        assertEquals(5, AccountResponseParser.parseAccountError(409,
            """{"schemaVersion":1,"error":{"code":"account-host-limit-reached","limit":5}}""").deviceLimit)
        assertNull(AccountResponseParser.parseAccountError(409,
            """{"schemaVersion":1,"error":{"code":"account-operation-denied","limit":5}}""").deviceLimit)
    }
}

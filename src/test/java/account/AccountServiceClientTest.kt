package account

import app.account.InvalidAccountDataException
import app.accountidentity.AccountIdentityRecord
import app.accountidentity.AccountIdentityStore
import app.accountidentity.IdentityRepository
import app.login.InvalidQrLoginResponseException
import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class AccountServiceClientTest {
    private val now = Instant.parse("2026-01-01T12:00:00.000Z")
    private val sent = mutableListOf<String>()
    private val forced = mutableListOf<Boolean>()
    private var invalidated = 0
    private val signed = mutableListOf<String>()
    private var answer: (String) -> HttpResponseData = { HttpResponseData(500, "") }

    private val transport = object : HttpTransport() {
        override suspend fun send(
            url: String, method: String, body: String?, bearerToken: String?, headers: Map<String, String>, contentType: String,
        ): HttpResponseData {
            val path = url.removePrefix("https://api.codow.example")
            sent += path
            return answer(path)
        }
    }
    private val identity = object : IdentityRepository {
        override suspend fun currentDeviceIdentity() = DeviceIdentityPublic(
            1, "device_abcdefgh", "Phone", "android", "1.0.38", listOf("controller"), "ed25519",
            "MCowBQYDK2VwAyEA" + "A".repeat(44), "f".repeat(43), "2026-01-01T00:00:00.000Z", "2026-01-01T00:00:00.000Z",
        )
        override suspend fun loadRecord(payload: String) = "A".repeat(88).also { signed += payload }
        override suspend fun loadRecordFor(json: JsonElement) = loadRecord(json.toString())
    }
    private val access = object : DeviceAccessTokenProvider {
        override suspend fun deviceId() = "device_abcdefgh"
        override suspend fun accessToken(forceRefresh: Boolean): String? = "d".repeat(40).also { forced += forceRefresh }
        override fun invalidateCache() { invalidated++ }
    }
    private val client = AccountServiceClient(
        OidcConfiguration("https://auth.codow.example/oidc", "client-app-1", null, "https://api.codow.example"),
        accessToken = { "t".repeat(40) },
        identity = identity,
        transport = transport,
        clock = { now },
        deviceAccess = access,
        clientInfo = { null },
    )

    private val loginId = "qrl_" + "a".repeat(43)
    private fun scan(state: String = "scanned", id: String = loginId) = HttpResponseData(200, """
        {"schemaVersion":1,"loginId":"$id","state":"$state","expiresAt":"2026-01-01T12:05:00Z",
         "desktop":{"platform":"windows","deviceName":"Office PC","appVersion":"2.1.0","approximateNetwork":null,
                    "sameNetwork":null,"requestedAt":"2026-01-01T12:00:00Z"}}""")

    private fun error(status: Int, code: String) = HttpResponseData(status, """{"schemaVersion":1,"error":{"code":"$code"}}""")

    @Test
    fun qrScanMustEchoTheLoginIdInTheScannedState() = runBlocking {
        answer = { scan() }
        val result = client.scanQrLogin(loginId)
        assertEquals("Office PC", result.desktop.deviceName)
        // Without a flag, an unknown network asks for extra confirmation.
        assertTrue(result.desktop.extraConfirmationRequired)
        for (bad in listOf(scan(state = "confirmed"), scan(id = "qrl_" + "b".repeat(43)))) {
            answer = { bad }
            try {
                client.scanQrLogin(loginId)
                fail("accepted ${bad.body}")
            } catch (_: InvalidQrLoginResponseException) {
            }
        }
    }

    @Test
    fun deviceAccessIsRetriedOnceWhenInvalidAndDroppedWhenTheDeviceIsRemoved() = runBlocking {
        var calls = 0
        answer = { if (calls++ == 0) error(401, "account-device-auth-invalid") else scan() }
        client.scanQrLogin(loginId)
        assertEquals(listOf(false, true), forced)
        answer = { error(403, "account-device-removed") }
        try {
            client.scanQrLogin(loginId)
            fail("removed device accepted")
        } catch (e: AccountDeviceException) {
            assertEquals("account-device-removed", e.failure.code)
        }
        assertEquals(1, invalidated)
    }

    @Test
    fun deletionNeedsDeleteTypedExactlyAndRunsExactlyOneDayLater() = runBlocking {
        try {
            client.requestAccountDeletion("delete", processNow = false)
            fail("lower-case confirmation accepted")
        } catch (e: ApiErrorException) {
            assertEquals("account-deletion-confirmation-required", e.code)
        }
        assertTrue(sent.isEmpty())
        fun status(executeAfter: String) = Json.parseToJsonElement("""
            {"schemaVersion":1,"requestId":"delete_${"a".repeat(16)}","state":"scheduled","requestedAt":"2026-01-01T12:00:00Z",
             "executeAfter":"$executeAfter","cancellable":true,"completedAt":null,"lastFailureCode":null}""").jsonObject
        assertEquals("scheduled", client.parseAccountDeletion(status("2026-01-02T12:00:00Z")).state)
        try {
            client.parseAccountDeletion(status("2026-01-02T12:00:00.001Z"))
            fail("deletion not a day later accepted")
        } catch (e: ApiErrorException) {
            assertEquals("invalid-account-deletion-response", e.code)
        }
    }

    @Test
    fun aClaimChallengeLivingOverFiveMinutesIsNeverExchanged() = runBlocking {
        fun challenge(expiresAt: String) = HttpResponseData(200, """
            {"schemaVersion":1,"payload":{"schemaVersion":1,"service":"arc-account-device-claim","accountId":"account_abcdefgh",
             "deviceId":"device_abcdefgh","challengeNonce":"${"n".repeat(32)}","issuedAt":"2026-01-01T12:00:00.000Z","expiresAt":"$expiresAt"}}""")
        answer = { if (it == "/v1/account/device-claims") challenge("2026-01-01T12:05:01.000Z") else error(500, "server") }
        try {
            client.claimDevice()
            fail("long-lived challenge accepted")
        } catch (e: InvalidAccountDataException) {
            assertEquals("invalid-device-claim-payload", e.code)
        }
        assertFalse("/v1/account/device-claims/exchange" in sent)
        answer = { if (it == "/v1/account/device-claims") challenge("2026-01-01T12:05:00.000Z") else error(500, "server") }
        runCatching { client.claimDevice() }
        assertTrue("/v1/account/device-claims/exchange" in sent)
    }

    @Test
    fun qrScanDesktopBlockIsStrict() = runBlocking {
        val good = scan().body
        for (bad in listOf(
            good.replace("\"windows\"", "\"linux\""),
            good.replace("\"sameNetwork\":null", "\"sameNetwork\":\"true\""),
            good.replace("\"approximateNetwork\":null,", ""),
            good.replace("\"appVersion\":\"2.1.0\"", "\"appVersion\":\"2.1.0\",\"extra\":1"),
        )) {
            answer = { HttpResponseData(200, bad) }
            try {
                client.scanQrLogin(loginId)
                fail("accepted $bad")
            } catch (_: InvalidQrLoginResponseException) {
            }
        }
    }

    @Test
    fun theClaimSignatureCoversIdentityThenChallengeWithKeysInOrder() = runBlocking {
        answer = {
            if (it == "/v1/account/device-claims") HttpResponseData(200, """
                {"schemaVersion":1,"payload":{"expiresAt":"2026-01-01T12:05:00.000Z","schemaVersion":1,"service":"arc-account-device-claim",
                 "accountId":"account_abcdefgh","deviceId":"device_abcdefgh","challengeNonce":"${"n".repeat(32)}","issuedAt":"2026-01-01T12:00:00.000Z"}}""")
            else error(500, "server")
        }
        runCatching { client.claimDevice() }
        val input = Json.parseToJsonElement(signed.single()).jsonObject
        assertEquals(listOf("identity", "payload"), input.keys.toList())
        for (block in input.values) assertEquals(block.jsonObject.keys.sorted(), block.jsonObject.keys.toList())
        assertEquals("\"${"n".repeat(32)}\"", input["payload"]!!.jsonObject["challengeNonce"].toString())
        assertTrue("/v1/account/device-claims/exchange" in sent)
    }

    @Test
    fun anUnauthorizedClaimIsRetriedOnceWithARegeneratedIdentity() = runBlocking {
        val used = mutableListOf<String>()
        val store = object : AccountIdentityStore {
            override suspend fun loadRecord(accountId: String) = AccountIdentityRecord(accountId, "device_first", regenerable = true)
            override suspend fun identityFor(record: AccountIdentityRecord) = identity.also { used += record.deviceId }
            override suspend fun regenerate(record: AccountIdentityRecord) = record.copy(deviceId = "device_second", regenerable = false)
            override suspend fun markClaimed(record: AccountIdentityRecord) = fail("failed claim marked")
        }
        answer = { HttpResponseData(403, """{"error":"account-device-claim-not-authorized"}""") }
        try {
            client.claimAccountDevice("account_abcdefgh", store)
            fail("unauthorized claim accepted")
        } catch (e: ApiErrorException) {
            assertEquals("account-device-claim-not-authorized", e.code)
        }
        assertEquals(listOf("device_first", "device_second"), used)
    }
}

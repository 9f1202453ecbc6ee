package app.evlabex

import app.account.CryptoCodec
import app.accountidentity.IdentityRepository
import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DeviceAccessClientTest {
    private val deviceId = "device_controller01"
    private var accountId = "account_first0001"

    private val identity = object : IdentityRepository {
        override suspend fun currentDeviceIdentity() =
            DeviceIdentityPublic(1, deviceId, "Phone", "android", "1.0", listOf("controller"), "ed25519", "", "", "", "")
        override suspend fun loadRecord(payload: String) = "c2lnbmF0dXJl"
        override suspend fun loadRecordFor(json: JsonElement) = loadRecord(json.toString())
    }

    // Serves the device access challenge and token exchange for whatever account is current.
    private val relay = object : SignalTransport {
        override suspend fun sendRequest(method: String, target: String, token: String, bodyJson: String?, timeoutMs: Int): PublicSignalHttpResponse {
            val expires = CryptoCodec.formatInstant(Instant.now().plusSeconds(600))
            val body = if (target.endsWith("/challenges")) {
                """{"schemaVersion":1,"challenge":{"accountId":"$accountId","deviceId":"$deviceId","nonce":"n1","expiresAt":"$expires"}}"""
            } else {
                """{"schemaVersion":1,"grant":{"accountId":"$accountId","deviceId":"$deviceId","accessToken":"token-$accountId","expiresAt":"$expires"}}"""
            }
            return PublicSignalHttpResponse(200, body, false)
        }
    }

    @Test
    fun theFirstGrantsAccountIsFinal() = runBlocking {
        val client = DeviceAccessClient("https://relay.example", deviceId, identity, relay)
        assertEquals("account_first0001", client.authenticate().accountId)
        accountId = "account_second001"
        val error = assertThrows(IllegalArgumentException::class.java) { runBlocking { client.refresh(force = true) } }
        assertEquals("public-device-access-account-rebound", error.message)
    }
}

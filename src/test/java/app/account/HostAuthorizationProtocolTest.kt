package app.account

import java.security.KeyPairGenerator
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HostAuthorizationProtocolTest {
    private fun request(requestedAt: String, expiresAt: String): AccountHostAuthorizationRequest {
        val spki = KeyPairGenerator.getInstance("Ed25519", CryptoProviders.bouncyCastleProvider)
            .generateKeyPair().public.encoded
        val identity = AccountPublicDeviceIdentity(
            1, "device_controller1", "Phone", "android", "1.0.38", listOf("controller"), "ed25519",
            CryptoCodec.encodeBase64(spki), CryptoCodec.sha256Base64Url(spki),
            "2026-01-01T00:00:00.000Z", "2026-01-01T00:00:00.000Z",
        )
        return AccountHostAuthorizationRequest(
            "authreq_abcdefgh", AccountPublicSummary("account_abcdefgh", "Me"), "device_host0001",
            identity, listOf("visual.view"), requestedAt, expiresAt,
        )
    }

    @Test
    fun requestLivesAtMostTwoMinutes() {
        val now = Instant.parse("2026-01-02T12:00:00.000Z")
        val built = HostAuthorizationProtocol.buildRequest(
            request("2026-01-02T12:00:00.000Z", "2026-01-02T12:02:00.000Z"), now,
        )
        assertEquals("codow-account-host-authorization", built["service"].toString().trim('"'))
        val error = assertThrows(IllegalArgumentException::class.java) {
            HostAuthorizationProtocol.buildRequest(
                request("2026-01-02T12:00:00.000Z", "2026-01-02T12:02:00.001Z"), now,
            )
        }
        assertEquals("invalid-host-authorization-request", error.message)
    }
}

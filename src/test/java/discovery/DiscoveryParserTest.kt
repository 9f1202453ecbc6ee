package discovery

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import support.isIgnoredPayload

class DiscoveryParserTest {
    private fun announcement(remotePort: Int) = """
        {"payload":{"protocolVersion":1,"service":"arc-host","nonce":"n1","issuedAt":"2026-01-01T00:00:00Z",
         "expiresAt":"2026-01-01T00:01:00Z",
         "identity":{"schemaVersion":1,"deviceId":"device_abcdefgh","displayName":"书房电脑","platform":"windows",
           "appVersion":"1.0","roles":["host"],"publicKeyAlgorithm":"ed25519","publicKeySpkiBase64":"AA==",
           "publicKeyFingerprintSha256":"fp","createdAt":"c","updatedAt":"u"},
         "remoteControl":{"protocolVersion":5,"transport":"webrtc","capabilities":{"desktop":true,"windows":true,
           "pointer":true,"keyboard":true,"physicalKeyboard":false,"inputMethod":true,"synchronizedText":false,
           "closeWindow":false,"workspace":false,"deviceTrust":true}},
         "connection":{"mode":"lan-paired","remotePort":$remotePort},
         "pairing":{"available":true,"requiresLocalConfirmation":true,"unattendedAccess":false}},
         "signatureAlgorithm":"ed25519","signatureBase64":"AA=="}
    """.trimIndent().toByteArray()

    @Test
    fun parsesAnnouncementWithSenderAddress() {
        val host = DiscoveryParser().parse(announcement(43127), "192.168.1.20").getOrThrow()
        assertEquals("192.168.1.20", host.address)
        assertEquals("device_abcdefgh", host.payload.identity.deviceId)
        assertEquals(43127, host.payload.connection.remotePort)
    }

    @Test
    fun rejectsBadPortMissingAddressAndGarbage() {
        val parser = DiscoveryParser()
        assertTrue(parser.parse(announcement(70000), "192.168.1.20").isFailure)
        assertTrue(parser.parse(announcement(43127), "").isFailure)
        assertTrue(parser.parse("{}".toByteArray(), "192.168.1.20").isFailure)
    }

    @Test
    fun probesAndEmptyDatagramsAreIgnored() {
        assertTrue(isIgnoredPayload(ByteArray(0)))
        assertTrue(isIgnoredPayload("ARC_DISCOVERY_PROBE_V1:abc".toByteArray()))
        assertFalse(isIgnoredPayload(announcement(43127)))
    }
}

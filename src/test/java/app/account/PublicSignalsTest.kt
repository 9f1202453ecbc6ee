package app.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PublicSignalsTest {
    private val envelope = PublicSignalEnvelope(
        PublicSignalPayload(
            2, "arc-public-session-signal", "signal_abcdefgh", "account_abcdefgh", "publicsession_abcdefgh",
            "attempt_abcdefgh", 3, SignalKind.SESSION_INIT, "device_controller1", "device_hostpc001", null,
            PublicSignalCiphertext("aes-256-gcm", "x25519-hkdf-sha256", "sigkey_abcdefgh", "AAAAAAAAAAAAAAAA", "AQID", "AAAAAAAAAAAAAAAAAAAAAA=="),
            "2026-01-01T12:00:00.000Z", "2026-01-01T12:00:30.000Z",
        ),
        "ed25519", "c2lnbmF0dXJl", null,
    )

    @Test
    fun envelopesParseOnlyInTheExactFormTheyAreSentIn() {
        val text = PublicSignals.encodeEnvelope(envelope)
        assertEquals(envelope, PublicSignals.parseEnvelope(text))
        val extraKey = text.replace("\"sequence\":3", "\"sequence\":3,\"extra\":1")
        assertThrows(IllegalArgumentException::class.java) { PublicSignals.parseEnvelope(extraKey) }
        val noBody = PublicSignals.encodeEnvelope(envelope.copy(payload = envelope.payload.copy(encryptedBody = null)))
        assertThrows(IllegalArgumentException::class.java) { PublicSignals.parseEnvelope(noBody) }
    }
}

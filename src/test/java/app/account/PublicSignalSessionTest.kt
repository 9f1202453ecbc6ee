package app.account

import app.accountidentity.IdentityRepository
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PublicSignalSessionTest {
    private val now = Instant.parse("2026-01-01T12:00:00Z")
    private val identity = object : IdentityRepository {
        override suspend fun currentDeviceIdentity() = throw UnsupportedOperationException()
        override suspend fun loadRecord(payload: String) = throw UnsupportedOperationException()
        override suspend fun loadRecordFor(json: JsonElement) = throw UnsupportedOperationException()
    }

    @Test
    fun aHostSignalIsAcceptedOnceAndItsReplayRefused() {
        val hostKeys = KeyPairGenerator.getInstance("Ed25519", CryptoProviders.bouncyCastleProvider).generateKeyPair()
        val b64 = { size: Int -> Base64.getEncoder().encodeToString(ByteArray(size)) }
        val payload = PublicSignalPayload(
            2, "arc-public-session-signal", "signal_abcdefgh12", "account_abcdefgh", "publicsession_abcdefgh",
            "attempt_abcdefgh", 1, SignalKind.SESSION_ACCEPT, "device_hosthost1", "device_ctrlctrl1", null,
            PublicSignalCiphertext("aes-256-gcm", "x25519-hkdf-sha256", "sigkey_abcdefgh", b64(12), b64(8), b64(16)),
            CryptoCodec.formatInstant(now), CryptoCodec.formatInstant(now.plusSeconds(30)),
        )
        val signature = CryptoProviders.newEd25519Signature().run {
            initSign(hostKeys.private)
            update(CryptoCodec.serializeElement(PublicSignals.encodePayload(payload)).toByteArray())
            sign()
        }
        val envelope = PublicSignalEnvelope(payload, "ed25519", Base64.getEncoder().encodeToString(signature), null)
        val session = PublicSignalSession(
            SessionParams("account_abcdefgh", "publicsession_abcdefgh", "attempt_abcdefgh", "device_ctrlctrl1", "device_hosthost1"),
            Base64.getEncoder().encodeToString(hostKeys.public.encoded), identity, { now },
        )

        // The first delivery passes verification and stops only at the missing key agreement.
        val first = assertThrows(IllegalArgumentException::class.java) { session.decryptBody(envelope) }
        assertEquals("public-signal-key-context-unavailable", first.message)
        val replay = assertThrows(PublicSignalException::class.java) { session.decryptBody(envelope) }
        assertEquals("public-signal-replayed", replay.code)
    }
}

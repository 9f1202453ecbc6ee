package com.obdavan.remote.controller.reminder

import app.account.CryptoProviders
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ReminderCryptoTest {
    /** Seals like a desktop: fresh X25519 key, HKDF over the nonce, envelope fields as associated data. */
    private fun seal(identity: ReminderEncryptionIdentityV1, plaintext: ByteArray): ReminderRelayEnvelopeV1 {
        val ephemeral = CryptoProviders.x25519KeyPairGenerator.generateKeyPair()
        val recipient = CryptoProviders.x25519KeyFactory
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(identity.publicKeySpkiBase64)))
        val shared = CryptoProviders.x25519KeyAgreement.apply { init(ephemeral.private); doPhase(recipient, true) }.generateSecret()
        val nonce = ByteArray(12) { (it + 1).toByte() }
        val unsealed = ReminderRelayEnvelopeV1(
            1, "envelope_abcdefgh12", "desktop-0001", "device_phone0001", "channel-main01", "",
            Base64.getEncoder().encodeToString(ephemeral.public.encoded), Base64.getEncoder().encodeToString(nonce),
            "2026-01-01T11:59:00Z", "2026-01-01T12:10:00Z", "idem-key-0001",
        )
        val key = ReminderCrypto.hkdf(shared, nonce, "CODOW-REMINDER-V1\u0000desktop-0001\u0000device_phone0001".toByteArray())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(ReminderCrypto.associatedData(unsealed))
        }
        return unsealed.copy(ciphertextBase64 = Base64.getEncoder().encodeToString(cipher.doFinal(plaintext)))
    }

    @Test
    fun opensOnlyTheEnvelopeAsSealed() {
        val identity = ReminderCrypto.generateIdentity()
        val envelope = seal(identity, "hello".toByteArray())
        assertArrayEquals("hello".toByteArray(), ReminderCrypto.decrypt(envelope, identity, "device_phone0001"))
        // The relay may not move the ciphertext to another envelope.
        assertEquals(
            "reminder-crypto-authentication-failed",
            assertThrows(IllegalStateException::class.java) {
                ReminderCrypto.decrypt(envelope.copy(envelopeId = "envelope_other00001"), identity, "device_phone0001")
            }.message,
        )
        assertThrows(IllegalArgumentException::class.java) {
            ReminderCrypto.decrypt(envelope, ReminderCrypto.generateIdentity(), "device_phone0002")
        }
    }
}

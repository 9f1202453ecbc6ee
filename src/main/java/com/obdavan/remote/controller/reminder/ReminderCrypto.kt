package com.obdavan.remote.controller.reminder

import app.account.CryptoProviders
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end reminder encryption: this phone's X25519 identity, its public registration, and the
 * opening of relay envelopes. An envelope is sealed by the desktop with a fresh X25519 key: the
 * shared secret goes through HKDF-SHA256 (salt: the nonce) to an AES-256-GCM key, and the
 * envelope's routing fields are the associated data, so a relay cannot move a ciphertext to
 * another envelope.
 */
object ReminderCrypto {
    private const val INFO = "CODOW-REMINDER-V1"

    fun generateIdentity(): ReminderEncryptionIdentityV1 {
        val pair = CryptoProviders.x25519KeyPairGenerator.generateKeyPair()
        return ReminderEncryptionIdentityV1(
            privateKeyPkcs8Base64 = Base64.getEncoder().encodeToString(pair.private.encoded),
            publicKeySpkiBase64 = Base64.getEncoder().encodeToString(pair.public.encoded),
        )
    }

    /** The public half that the relay hands to desktops; the fingerprint is the SPKI's SHA-256 in hex. */
    fun registration(identity: ReminderEncryptionIdentityV1, deviceId: String): ReminderDeviceEncryptionRegistrationV1 {
        val spki = Base64.getDecoder().decode(identity.publicKeySpkiBase64)
        return ReminderDeviceEncryptionRegistrationV1(
            deviceId = deviceId,
            publicKeySpkiBase64 = identity.publicKeySpkiBase64,
            publicKeyFingerprintSha256 = MessageDigest.getInstance("SHA-256").digest(spki)
                .joinToString("") { "%02x".format(it) },
            updatedAt = Instant.now().toString(),
        )
    }

    /** Opens an envelope addressed to deviceId; each failure throws with its own message. */
    fun decrypt(envelope: ReminderRelayEnvelopeV1, identity: ReminderEncryptionIdentityV1, deviceId: String?): ByteArray {
        require(envelope.targetDeviceId == deviceId) { "reminder-crypto-envelope-invalid" }
        val decoder = Base64.getDecoder()
        val (nonce, ciphertext) = runCatching {
            decoder.decode(envelope.nonceBase64) to decoder.decode(envelope.ciphertextBase64)
        }.getOrNull()?.takeIf { it.first.size == 12 && it.second.size > 16 }
            ?: throw IllegalArgumentException("reminder-crypto-envelope-invalid")
        val keys = CryptoProviders.x25519KeyFactory
        val privateKey = runCatching {
            keys.generatePrivate(PKCS8EncodedKeySpec(decoder.decode(identity.privateKeyPkcs8Base64)))
        }.getOrElse { throw IllegalArgumentException("reminder-crypto-identity-key-invalid") }
        val ephemeralKey = runCatching {
            keys.generatePublic(X509EncodedKeySpec(decoder.decode(envelope.ephemeralPublicKeySpkiBase64)))
        }.getOrElse { throw IllegalArgumentException("reminder-crypto-ephemeral-key-invalid") }
        val shared = runCatching {
            CryptoProviders.x25519KeyAgreement.apply {
                init(privateKey)
                doPhase(ephemeralKey, true)
            }.generateSecret()
        }.getOrElse { throw IllegalStateException("reminder-crypto-agreement-failed") }
        val key = hkdf(
            shared,
            nonce,
            listOf(INFO, envelope.sourceDeviceId, envelope.targetDeviceId).joinToString("\u0000")
                .toByteArray(StandardCharsets.UTF_8),
        )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(associatedData(envelope))
        }
        return runCatching { cipher.doFinal(ciphertext) }
            .getOrElse { throw IllegalStateException("reminder-crypto-authentication-failed") }
    }

    /** The envelope fields bound to the ciphertext, NUL-separated in this order. */
    internal fun associatedData(envelope: ReminderRelayEnvelopeV1): ByteArray = listOf(
        INFO,
        envelope.envelopeId,
        envelope.sourceDeviceId,
        envelope.targetDeviceId,
        envelope.channelId,
        envelope.createdAt,
        envelope.expiresAt,
    ).joinToString("\u0000").toByteArray(StandardCharsets.UTF_8)

    /** HKDF-SHA256 (RFC 5869) to one 32-byte key. */
    internal fun hkdf(secret: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(secret)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        mac.update(1)
        return mac.doFinal()
    }
}

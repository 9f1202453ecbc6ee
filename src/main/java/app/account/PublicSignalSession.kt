/*
 * Runs the controller side of a signalling session with one host device. beginKeyInit sends a
 * signed KEY_INIT carrying a fresh X25519 key. acceptKeyExchange checks the host's KEY_ACCEPT and
 * derives a 32-byte AES-GCM key with HKDF-SHA256. encryptBody and decryptBody then seal and open
 * JSON bodies with that key. Outgoing payloads are built by newPayload and signed by signAndSend,
 * and every incoming envelope must pass verifyEnvelope before its contents are used. The mutable
 * fields carry the handshake state, which forces the call order init, accept, then bodies, and
 * nothing in the class clears that state.
 */
package app.account

import app.account.CryptoCodec.decodeBase64
import app.account.CryptoCodec.encodeBase64
import app.account.CryptoCodec.encodeBase64Url as base64Url
import app.account.CryptoCodec.formatInstant
import app.account.CryptoCodec.generateRandomToken
import app.account.CryptoCodec.parseEd25519PublicKey
import app.account.CryptoCodec.serializeElement as canonicalJson
import app.account.CryptoProviders.newEd25519Signature
import app.account.DelegationVerifier as LocalDelegation
import app.accountidentity.IdentityRepository
import app.crypto.SessionKeys
import app.security.ReplayGuard
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * peerPublicKey is the host's Ed25519 key, used to check undelegated signatures and passed to the
 * delegation check. clock supplies "now" both when stamping outgoing payloads and when checking
 * the time window of incoming ones.
 */
class PublicSignalSession(
    private val params: SessionParams,
    private val peerPublicKey: String,
    private val identity: IdentityRepository,
    private val clock: () -> Instant,
) {
    /**
     * Shared by every verifyEnvelope call and only touched inside a block synchronized on it.
     */
    private val replayGuard = ReplayGuard()
    /**
     * Next outgoing sequence number, post-incremented by newPayload, so KEY_INIT carries 1 and
     * later bodies carry 2, 3 and so on.
     */
    private var sequence = 1
    /**
     * Set once by beginKeyInit; being non-null is what blocks a second init and what
     * acceptKeyExchange requires.
     */
    var localKeys: LocalKeyPair? = null
    var initMessage: PublicSignalPayload? = null
    var acceptMessage: PublicSignalPayload? = null
    /**
     * Holds the key id, the 32-byte key and the transcript hash; it is non-null only after
     * acceptKeyExchange has derived them.
     */
    var sessionKeys: SessionKeys? = null
    /**
     * The first envelope that passes verification pins its hostServiceDelegation, which may be
     * null, and every later envelope must carry an equal value.
     */
    var identityPinned = false
    var pinnedServiceIdentity: JsonObject? = null

    init {
        // With equal ids, the binding check in verifyEnvelope would accept this session's own
        // controller-to-host signals as coming from the peer.
        require(params.controllerDeviceId != params.hostDeviceId) { "public-signal-peer-self-route" }
    }

    suspend fun beginKeyInit(): PublicSignalEnvelope {
        // Allowed only once per instance.
        check(localKeys == null) { "public-signal-key-init-state" }
        val privateKey = X25519PrivateKeyParameters(SecureRandom())
        val publicKeyBytes = privateKey.generatePublicKey().encoded
        // The 32 raw public-key bytes go after the fixed 12-byte SPKI prefix, giving the 44-byte
        // layout that acceptKeyExchange also demands from the peer's key.
        val publicKeyMaterial = PublicSignalCodec.x25519SpkiPrefix + publicKeyBytes
        // peerKeyId is null because no peer key is known yet; the host's accept must name this
        // keyId as its peerKeyId.
        val exchange = PublicSignalKeyExchange("x25519", "sigkey_${generateRandomToken(18)}", null, Base64.getEncoder().encodeToString(publicKeyMaterial), generateRandomToken(24))
        localKeys = LocalKeyPair(privateKey, exchange)
        // The template consumes sequence number 1 and a signal id; the init copies its header and
        // adds only the keyExchange.
        val template = newPayload(SignalKind.KEY_INIT)
        val init = PublicSignalPayload(
            schemaVersion = 2,
            service = "arc-public-session-signal",
            signalId = template.signalId,
            accountId = template.accountId,
            sessionId = template.sessionId,
            connectionAttemptId = template.connectionAttemptId,
            sequence = template.sequence,
            kind = SignalKind.KEY_INIT,
            fromDeviceId = template.fromDeviceId,
            toDeviceId = template.toDeviceId,
            keyExchange = exchange,
            encryptedBody = null,
            issuedAt = template.issuedAt,
            expiresAt = template.expiresAt,
        )
        val signed = signAndSend(init)
        // The signed payload is kept so acceptKeyExchange can re-check its bindings and compare
        // its exchange with localKeys.
        initMessage = signed.payload
        return signed
    }

    fun acceptKeyExchange(envelope: PublicSignalEnvelope) {
        // Needs a sent init and no accept or keys yet, so the accept step runs at most once per
        // session.
        check(localKeys != null && initMessage != null && acceptMessage == null && sessionKeys == null) { "public-signal-key-accept-state" }
        verifyEnvelope(envelope)
        val accept = envelope.payload
        require(accept.kind == SignalKind.KEY_ACCEPT) { "public-signal-key-accept-required" }
        acceptMessage = accept
        val initMessage = requireNotNull(initMessage)
        val localKeys = requireNotNull(localKeys)
        val params = params
        val accountId = params.accountId
        val sessionId = params.sessionId
        val connectionAttemptId = params.connectionAttemptId
        val controllerDeviceId = params.controllerDeviceId
        val hostDeviceId = params.hostDeviceId
        PublicSignals.validatePayload(initMessage)
        PublicSignals.validatePayload(accept)
        // The init must go controller to host and the accept must go host to controller, both
        // under this session's account, session and attempt ids.
        if (
            initMessage.kind != SignalKind.KEY_INIT ||
            accept.kind != SignalKind.KEY_ACCEPT ||
            initMessage.accountId != accountId ||
            accept.accountId != accountId ||
            initMessage.sessionId != sessionId ||
            accept.sessionId != sessionId ||
            initMessage.connectionAttemptId != connectionAttemptId ||
            accept.connectionAttemptId != connectionAttemptId ||
            initMessage.fromDeviceId != controllerDeviceId ||
            initMessage.toDeviceId != hostDeviceId ||
            accept.fromDeviceId != hostDeviceId ||
            accept.toDeviceId != controllerDeviceId
        ) PublicSignalCodec.fail("public-signal-key-binding-mismatch")
        val initExchange = initMessage.keyExchange ?: PublicSignalCodec.fail("public-signal-key-binding-mismatch")
        val initKeyId = initExchange.keyId
        val acceptExchange = accept.keyExchange ?: PublicSignalCodec.fail("public-signal-key-binding-mismatch")
        // The accept must point back at the init's key and bring a distinct key of its own: if the
        // init used sigkey_A, the accept needs peerKeyId sigkey_A and a keyId other than sigkey_A.
        if (acceptExchange.peerKeyId != initKeyId || acceptExchange.keyId == initKeyId) {
            PublicSignalCodec.fail("public-signal-key-binding-mismatch")
        }
        // Makes sure the stored init still describes the key pair generated locally, whose private
        // half is about to be used.
        if (initExchange != localKeys.keyExchange) PublicSignalCodec.fail("public-signal-local-key-mismatch")
        val spki = PublicSignalCodec.decodeCiphertext(acceptExchange.ephemeralPublicKeySpkiBase64)
        // Exactly 44 bytes are required: the same 12-byte prefix used locally, then the 32-byte
        // X25519 public key.
        if (spki.size != 44 || !spki.copyOfRange(0, 12).contentEquals(PublicSignalCodec.x25519SpkiPrefix)) {
            PublicSignalCodec.fail("invalid-public-signal-key-exchange")
        }
        val peerPublicKey = spki.copyOfRange(12, 44)
        val sharedSecret = ByteArray(32)
        localKeys.privateKey.generateSecret(X25519PublicKeyParameters(peerPublicKey, 0), sharedSecret, 0)
        // The agreement context binds the derived key to the ids and to both exchange descriptors.
        // Both ends must produce the same bytes, because those bytes feed the salt and the key id.
        val info = linkedMapOf<String, kotlinx.serialization.json.JsonElement>(
            "schemaVersion" to kotlinx.serialization.json.JsonPrimitive(2),
            "service" to kotlinx.serialization.json.JsonPrimitive("arc-public-session-key-agreement"),
            "accountId" to kotlinx.serialization.json.JsonPrimitive(accountId),
            "sessionId" to kotlinx.serialization.json.JsonPrimitive(sessionId),
            "connectionAttemptId" to kotlinx.serialization.json.JsonPrimitive(connectionAttemptId),
            "controllerDeviceId" to kotlinx.serialization.json.JsonPrimitive(controllerDeviceId),
            "hostDeviceId" to kotlinx.serialization.json.JsonPrimitive(hostDeviceId),
            "initiator" to PublicSignalCodec.buildKeyExchange(initExchange),
            "responder" to PublicSignalCodec.buildKeyExchange(acceptExchange),
        )
        val infoBytes = canonicalJson(kotlinx.serialization.json.JsonObject(info)).toByteArray(StandardCharsets.UTF_8)
        // The same digest later becomes the transcript hash.
        val salt = MessageDigest.getInstance("SHA-256").digest(infoBytes)
        val infoText = "arc-public-signal-v2".toByteArray(StandardCharsets.UTF_8)
        val hmac = { key: ByteArray, data: ByteArray -> Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data) }
        // HKDF-SHA256 over the shared secret, salted with the hash of the agreement context
        val prk = hmac(salt, sharedSecret)
        // With a 32-byte output and 32-byte HMAC blocks, the loop runs once: T(1) = HMAC(prk,
        // empty || info || 0x01), and okm is T(1).
        val okm = ByteArray(32)
        var previous = byteArrayOf()
        var offset = 0
        var block = 1
        while (offset < okm.size) {
            previous = hmac(prk, previous + infoText + byteArrayOf(block.toByte()))
            val length = minOf(previous.size, okm.size - offset)
            previous.copyInto(okm, offset, 0, length)
            offset += length
            block += 1
        }
        val keyIdInput = infoBytes + okm
        // The key id hashes the context together with the derived key, so both ends reach the same
        // id without sending it. The base64url of a 32-byte digest is longer than 32 characters,
        // so take(32) truncates it.
        val keyId = "sigkey_${base64Url(MessageDigest.getInstance("SHA-256").digest(keyIdInput)).take(32)}"
        val transcriptHash = "e2ee_${base64Url(salt).take(32)}"
        sessionKeys = SessionKeys(keyId, okm, transcriptHash)
    }

    suspend fun encryptBody(kind: SignalKind, body: JsonObject): PublicSignalEnvelope {
        // Handshake kinds carry key exchanges, not encrypted bodies.
        require(kind !in setOf(SignalKind.KEY_INIT, SignalKind.KEY_ACCEPT)) { "public-signal-encrypted-body-required" }
        val payload = newPayload(kind)
        val keys = requireNotNull(sessionKeys) { "public-signal-key-context-unavailable" }
        // Copies every header field except keyExchange and encryptedBody. This becomes the AAD, so
        // it must match the metadata that decryptBody rebuilds, field for field.
        val metadata = PublicSignalEncryptedMetadata(
            schemaVersion = payload.schemaVersion,
            service = payload.service,
            signalId = payload.signalId,
            accountId = payload.accountId,
            sessionId = payload.sessionId,
            connectionAttemptId = payload.connectionAttemptId,
            sequence = payload.sequence,
            kind = payload.kind,
            fromDeviceId = payload.fromDeviceId,
            toDeviceId = payload.toDeviceId,
            issuedAt = payload.issuedAt,
            expiresAt = payload.expiresAt,
        )
        // A fresh random 96-bit nonce for each message under the session key.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        if (metadata.kind in setOf(SignalKind.KEY_INIT, SignalKind.KEY_ACCEPT)) PublicSignalCodec.fail("invalid-public-signal-body")
        // Passing the body through parseBody checks it against the kind, and the result is
        // serialized canonically before encryption.
        val parsedBody = PublicSignals.parseBody(body.toString(), metadata.kind)
        val plaintext = canonicalJson(parsedBody).toByteArray(StandardCharsets.UTF_8)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keys.key, "AES"), javax.crypto.spec.GCMParameterSpec(128, nonce))
        // The AAD binds the header and key id, so any change to them makes tag verification fail.
        cipher.updateAAD(PublicSignalCodec.toCanonicalBytes(metadata, keys.keyId))
        val output = cipher.doFinal(plaintext)
        // JCE appends the 16-byte tag to the ciphertext. For example, a 40-byte plaintext gives 56
        // bytes of output, split into 40 bytes of ciphertext and 16 bytes of tag.
        val ciphertext = output.copyOfRange(0, output.size - 16)
        val tag = output.copyOfRange(output.size - 16, output.size)
        val encryptedBody = PublicSignalCiphertext(
            algorithm = "aes-256-gcm",
            keyAgreement = "x25519-hkdf-sha256",
            keyId = keys.keyId,
            ivBase64 = encodeBase64(nonce),
            ciphertextBase64 = encodeBase64(ciphertext),
            authTagBase64 = encodeBase64(tag),
        )
        // The payload is validated with its body attached, then signed.
        return signAndSend(payload.copy(encryptedBody = encryptedBody).also(PublicSignals::validatePayload))
    }

    fun decryptBody(envelope: PublicSignalEnvelope): JsonObject {
        // Signature, binding, time window, replay and sequence are all checked before any
        // decryption is tried.
        verifyEnvelope(envelope)
        val payload = envelope.payload
        require(payload.kind !in setOf(SignalKind.KEY_INIT, SignalKind.KEY_ACCEPT)) { "public-signal-encrypted-body-required" }
        val keys = requireNotNull(sessionKeys) { "public-signal-key-context-unavailable" }
        PublicSignals.validatePayload(payload)
        val ciphertext = payload.encryptedBody
        // The body must be encrypted under the key id this session derived.
        if (ciphertext == null || ciphertext.keyId != keys.keyId) PublicSignalCodec.fail("public-signal-cipher-context-mismatch")
        // Any failure, including bad base64, a wrong key or a tampered header or tag, becomes
        // public-signal-authentication-failed. The one exception is a body-validation error from
        // parseBody, which is rethrown unchanged.
        val parsed = runCatching {
            val iv = PublicSignalCodec.decodeCiphertext(ciphertext.ivBase64)
            val body = PublicSignalCodec.decodeCiphertext(ciphertext.ciphertextBase64)
            val tag = PublicSignalCodec.decodeCiphertext(ciphertext.authTagBase64)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keys.key, "AES"), javax.crypto.spec.GCMParameterSpec(128, iv))
            cipher.updateAAD(
                PublicSignalCodec.toCanonicalBytes(
                    PublicSignalEncryptedMetadata(
                        schemaVersion = payload.schemaVersion,
                        service = payload.service,
                        signalId = payload.signalId,
                        accountId = payload.accountId,
                        sessionId = payload.sessionId,
                        connectionAttemptId = payload.connectionAttemptId,
                        sequence = payload.sequence,
                        kind = payload.kind,
                        fromDeviceId = payload.fromDeviceId,
                        toDeviceId = payload.toDeviceId,
                        issuedAt = payload.issuedAt,
                        expiresAt = payload.expiresAt,
                    ),
                    keys.keyId,
                ),
            )
            // Ciphertext and tag are joined again because JCE expects them as one input in decrypt
            // mode.
            PublicSignals.parseBody(cipher.doFinal(body + tag).toString(StandardCharsets.UTF_8), payload.kind)
        }.getOrElse { throwable ->
            if (throwable is PublicSignalException && throwable.code == "invalid-public-signal-body") throw throwable
            PublicSignalCodec.fail("public-signal-authentication-failed")
        }
        return parsed
    }

    /**
     * Every payload built here is addressed controller to host and stays valid for 30 s from the
     * clock's current time.
     */
    private fun newPayload(kind: SignalKind): PublicSignalPayload {
        val issuedAt = clock()
        return PublicSignalPayload(
            schemaVersion = 2,
            service = "arc-public-session-signal",
            signalId = "signal_${generateRandomToken(18)}",
            accountId = params.accountId,
            sessionId = params.sessionId,
            connectionAttemptId = params.connectionAttemptId,
            sequence = sequence++,
            kind = kind,
            fromDeviceId = params.controllerDeviceId,
            toDeviceId = params.hostDeviceId,
            keyExchange = null,
            encryptedBody = null,
            issuedAt = formatInstant(issuedAt),
            expiresAt = formatInstant(issuedAt.plusMillis(30_000)),
        )
    }

    /**
     * The signature comes from identity.loadRecordFor over the encoded payload. No delegation is
     * attached, and the envelope is validated before being returned to the caller.
     */
    private suspend fun signAndSend(payload: PublicSignalPayload): PublicSignalEnvelope {
        val signature = identity.loadRecordFor(PublicSignals.encodePayload(payload))
        return PublicSignalEnvelope(payload, "ed25519", signature, null).also(PublicSignals::validateEnvelope)
    }

    /**
     * The checks run in order: structure, binding, time window, signature, then replay and
     * sequence under the lock, and finally the identity pin.
     */
    private fun verifyEnvelope(envelope: PublicSignalEnvelope) {
        val params = params
        val expectedPeerDeviceId = params.hostDeviceId
        val localDeviceId = params.controllerDeviceId
        val accountId = params.accountId
        val sessionId = params.sessionId
        val connectionAttemptId = params.connectionAttemptId
        val peerPublicKey = peerPublicKey
        val replayGuard = replayGuard
        val now = clock()
        PublicSignals.validateEnvelope(envelope)
        val payload = envelope.payload
        // Only signals from the expected host, addressed to this controller under the same
        // account, session and attempt, are accepted.
        if (payload.accountId != accountId || payload.sessionId != sessionId || payload.connectionAttemptId != connectionAttemptId || payload.fromDeviceId != expectedPeerDeviceId || payload.toDeviceId != localDeviceId) PublicSignals.reject("public-signal-binding-mismatch")
        val issuedAt = Instant.parse(payload.issuedAt)
        val expiresAt = Instant.parse(payload.expiresAt)
        // Tolerates issuedAt up to 30 s ahead of now and rejects once now reaches expiresAt. At
        // now 10:00:00, a signal issued at 10:00:25 passes and one issued at 10:00:31 is rejected.
        if (now.plusMillis(30_000).isBefore(issuedAt) || !now.isBefore(expiresAt)) PublicSignals.reject("public-signal-expired")
        val delegation = envelope.hostServiceDelegation
        // A delegated signature is only accepted outside key init and while the delegation outlives the signal
        val verified = if (delegation != null) {
            // The signal's expiry must not be after the delegation's payload.expiresAt. A missing
            // or unparsable delegation expiry makes the condition false, so the signal counts as
            // unverified.
            if (payload.kind != SignalKind.KEY_INIT && runCatching { !expiresAt.isAfter(Instant.parse(delegation.getValue("payload").jsonObject.getValue("expiresAt").jsonPrimitive.content)) }.getOrDefault(false)) {
                // The delegation is checked against the same canonical payload bytes that a direct
                // signature would cover.
                LocalDelegation.verifyDelegation(delegation, "signal", canonicalJson(PublicSignals.encodePayload(payload)).toByteArray(StandardCharsets.UTF_8), envelope.signatureBase64, accountId, expectedPeerDeviceId, peerPublicKey, now)
            } else false
        } else {
            val signedPayload = PublicSignals.encodePayload(payload)
            // Any exception from key parsing, base64 decoding or verification counts as an invalid
            // signature.
            runCatching {
                newEd25519Signature().run {
                    initVerify(parseEd25519PublicKey(peerPublicKey)); update(canonicalJson(signedPayload).toByteArray(StandardCharsets.UTF_8)); verify(decodeBase64(envelope.signatureBase64))
                }
            }.getOrDefault(false)
        }
        if (!verified) PublicSignals.reject("public-signal-signature-invalid")
        // Drop expired signal ids, then reject replayed signals and stale sequence numbers
        synchronized(replayGuard) {
            PublicSignals.validatePayload(payload)
            // Purging first keeps the map bounded, so only unexpired signal ids are compared.
            replayGuard.seenSignals.entries.removeIf { it.value <= now }
            if (payload.signalId in replayGuard.seenSignals) throw PublicSignalException("public-signal-replayed")
            // Sequence numbers are tracked separately for each account, session, attempt and
            // sender. A signal must carry a number strictly greater than the last one accepted for
            // its key, and the first one must be at least 1.
            val sequenceKey = listOf(payload.accountId, payload.sessionId, payload.connectionAttemptId, payload.fromDeviceId).joinToString(":")
            if (payload.sequence <= (replayGuard.sequences[sequenceKey] ?: 0)) throw PublicSignalException("public-signal-sequence-stale")
            replayGuard.sequences[sequenceKey] = payload.sequence
            // Each id is kept until 30 s after its signal expires. Past that point the time-window
            // check already rejects the signal.
            replayGuard.seenSignals[payload.signalId] = Instant.parse(payload.expiresAt).plusMillis(30_000)
        }
        // The host service identity may not change once a signal has been accepted
        if (identityPinned && pinnedServiceIdentity != envelope.hostServiceDelegation) throw IllegalArgumentException("public-signal-service-identity-changed")
        identityPinned = true
        pinnedServiceIdentity = envelope.hostServiceDelegation
    }
}

package app.account

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The codec of public session signals: strict validation, the JSON form that is signed and sent,
 * and strict parsing of received envelopes. Every failure throws InvalidInputException
 * (an IllegalArgumentException) with a "public-signal-…" code.
 */
object PublicSignals {
    private val signalIdPattern = Regex("^signal_[A-Za-z0-9_-]{8,96}$")
    private val accountIdPattern = Regex("^account_[A-Za-z0-9_-]{8,80}$")
    private val deviceIdPattern = Regex("^device_[A-Za-z0-9_-]{8,80}$")
    private val sessionIdPattern = Regex("^publicsession_[A-Za-z0-9_-]{8,96}$")
    private val attemptIdPattern = Regex("^attempt_[A-Za-z0-9_-]{8,96}$")
    private val keyIdPattern = Regex("^sigkey_[A-Za-z0-9_-]{8,96}$")
    private val turnAuthorizationPattern = Regex("^[A-Za-z0-9_-]{8,128}$")
    private val payloadKeys = setOf(
        "schemaVersion", "service", "signalId", "accountId", "sessionId", "connectionAttemptId", "sequence",
        "kind", "fromDeviceId", "toDeviceId", "keyExchange", "encryptedBody", "issuedAt", "expiresAt",
    )
    private val envelopeKeys = setOf("payload", "signatureAlgorithm", "signatureBase64", "hostServiceDelegation")
    private val json = Json { ignoreUnknownKeys = false }

    fun validatePayload(payload: PublicSignalPayload) {
        val issuedAt = parseTimestamp(payload.issuedAt)
        val expiresAt = parseTimestamp(payload.expiresAt)
        // Key exchange signals carry their key and no body; every other kind carries an encrypted
        // body and no key.
        val keyKind = payload.kind == SignalKind.KEY_INIT || payload.kind == SignalKind.KEY_ACCEPT
        val exchange = payload.keyExchange
        val body = payload.encryptedBody
        val shapeValid = if (keyKind) {
            body == null && exchange != null && exchange.algorithm == "x25519" &&
                keyIdPattern.matches(exchange.keyId) &&
                (payload.kind == SignalKind.KEY_INIT) == (exchange.peerKeyId == null) &&
                (exchange.peerKeyId == null || keyIdPattern.matches(exchange.peerKeyId)) &&
                isX25519Spki(exchange.ephemeralPublicKeySpkiBase64) && exchange.nonce.isNotEmpty()
        } else {
            exchange == null && body != null && body.algorithm == "aes-256-gcm" &&
                body.keyAgreement == "x25519-hkdf-sha256" && keyIdPattern.matches(body.keyId) &&
                isCanonicalBase64(body.ivBase64) && isCanonicalBase64(body.ciphertextBase64) &&
                isCanonicalBase64(body.authTagBase64)
        }
        // A signal lives at most 60 seconds.
        val valid = payload.schemaVersion == 2 &&
            payload.service == "arc-public-session-signal" &&
            signalIdPattern.matches(payload.signalId) &&
            accountIdPattern.matches(payload.accountId) &&
            sessionIdPattern.matches(payload.sessionId) &&
            attemptIdPattern.matches(payload.connectionAttemptId) &&
            payload.sequence >= 0 &&
            deviceIdPattern.matches(payload.fromDeviceId) &&
            deviceIdPattern.matches(payload.toDeviceId) &&
            payload.fromDeviceId != payload.toDeviceId &&
            issuedAt != null && expiresAt != null && expiresAt.isAfter(issuedAt) &&
            expiresAt.toEpochMilli() - issuedAt.toEpochMilli() <= 60_000L &&
            shapeValid
        if (!valid) PublicSignalCodec.fail("invalid-public-signal-payload")
    }

    fun validateEnvelope(envelope: PublicSignalEnvelope) {
        validatePayload(envelope.payload)
        if (envelope.signatureAlgorithm != "ed25519" || !isCanonicalBase64(envelope.signatureBase64)) {
            PublicSignalCodec.fail("invalid-public-signal-envelope")
        }
    }

    /**
     * The payload as signed: every key present, absent parts as explicit nulls.
     */
    fun encodePayload(payload: PublicSignalPayload): JsonObject =
        buildJsonObject {
            put("schemaVersion", payload.schemaVersion)
            put("service", payload.service)
            put("signalId", payload.signalId)
            put("accountId", payload.accountId)
            put("sessionId", payload.sessionId)
            put("connectionAttemptId", payload.connectionAttemptId)
            put("sequence", payload.sequence)
            put("kind", payload.kind.value)
            put("fromDeviceId", payload.fromDeviceId)
            put("toDeviceId", payload.toDeviceId)
            val exchange = payload.keyExchange
            put("keyExchange", if (exchange == null) JsonNull else PublicSignalCodec.buildKeyExchange(exchange))
            val body = payload.encryptedBody
            put(
                "encryptedBody",
                if (body == null) JsonNull else json.encodeToJsonElement(PublicSignalCiphertext.serializer(), body),
            )
            put("issuedAt", payload.issuedAt)
            put("expiresAt", payload.expiresAt)
        }

    fun encodeEnvelope(envelope: PublicSignalEnvelope): String =
        buildJsonObject {
            put("payload", encodePayload(envelope.payload))
            put("signatureAlgorithm", envelope.signatureAlgorithm)
            put("signatureBase64", envelope.signatureBase64)
            put("hostServiceDelegation", envelope.hostServiceDelegation ?: JsonNull)
        }.toString()

    /**
     * Exactly the keys that encodeEnvelope writes; the parsed envelope is validated.
     */
    fun parseEnvelope(text: String): PublicSignalEnvelope {
        val envelope = runCatching {
            val root = json.parseToJsonElement(text).jsonObject
            require(root.keys == envelopeKeys)
            val payload = root.getValue("payload").jsonObject
            require(payload.keys == payloadKeys)
            val exchange = payload.getValue("keyExchange").let { element ->
                if (element is JsonNull) null else element.jsonObject.let {
                    require(it.keys == setOf("algorithm", "keyId", "peerKeyId", "ephemeralPublicKeySpkiBase64", "nonce"))
                    PublicSignalKeyExchange(
                        algorithm = it.text("algorithm"),
                        keyId = it.text("keyId"),
                        peerKeyId = if (it.getValue("peerKeyId") is JsonNull) null else it.text("peerKeyId"),
                        ephemeralPublicKeySpkiBase64 = it.text("ephemeralPublicKeySpkiBase64"),
                        nonce = it.text("nonce"),
                    )
                }
            }
            val body = payload.getValue("encryptedBody").let { element ->
                if (element is JsonNull) null else json.decodeFromJsonElement(PublicSignalCiphertext.serializer(), element)
            }
            val delegation = root.getValue("hostServiceDelegation").let { if (it is JsonNull) null else it.jsonObject }
            PublicSignalEnvelope(
                payload = PublicSignalPayload(
                    schemaVersion = payload.number("schemaVersion"),
                    service = payload.text("service"),
                    signalId = payload.text("signalId"),
                    accountId = payload.text("accountId"),
                    sessionId = payload.text("sessionId"),
                    connectionAttemptId = payload.text("connectionAttemptId"),
                    sequence = payload.number("sequence"),
                    kind = requireNotNull(SignalKind.resolve(payload.text("kind"))),
                    fromDeviceId = payload.text("fromDeviceId"),
                    toDeviceId = payload.text("toDeviceId"),
                    keyExchange = exchange,
                    encryptedBody = body,
                    issuedAt = payload.text("issuedAt"),
                    expiresAt = payload.text("expiresAt"),
                ),
                signatureAlgorithm = root.text("signatureAlgorithm"),
                signatureBase64 = root.text("signatureBase64"),
                hostServiceDelegation = delegation,
            )
        }.getOrElse { PublicSignalCodec.fail("invalid-public-signal-envelope") }
        validateEnvelope(envelope)
        return envelope
    }

    /** Refuses a received signal with its code. */
    fun reject(code: String): Nothing = throw PublicSignalException(code)

    /**
     * A decrypted body: one JSON object whose "kind" names the signal's kind.
     */
    fun parseBody(text: String, kind: SignalKind): JsonObject {
        val body = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        if (body == null || (body["kind"] as? JsonPrimitive)?.contentOrNull != kind.value) {
            throw PublicSignalException("invalid-public-signal-body")
        }
        return body
    }

    internal fun validateTurnCredential(credential: PublicTurnCredential) {
        val issuedAt = parseTimestamp(credential.issuedAt)
        val expiresAt = parseTimestamp(credential.expiresAt)
        // Relay urls must be TURN urls; NAT probe urls, when present, STUN urls.
        val valid = credential.schemaVersion == 1 &&
            turnAuthorizationPattern.matches(credential.authorizationId) &&
            sessionIdPattern.matches(credential.sessionId) &&
            deviceIdPattern.matches(credential.controllerDeviceId) &&
            deviceIdPattern.matches(credential.hostDeviceId) &&
            credential.controllerDeviceId != credential.hostDeviceId &&
            credential.relayRegion.isNotBlank() &&
            credential.urls.isNotEmpty() &&
            credential.urls.all { it.startsWith("turn:") || it.startsWith("turns:") } &&
            credential.username.isNotEmpty() &&
            credential.credential.isNotEmpty() &&
            credential.natProbeUrls.orEmpty().all { it.startsWith("stun:") } &&
            issuedAt != null && expiresAt != null && expiresAt.isAfter(issuedAt)
        if (!valid) PublicSignalCodec.fail("invalid-public-turn-credential")
    }

    private fun parseTimestamp(value: String): Instant? =
        runCatching { Instant.parse(value) }.getOrNull()?.takeIf { CryptoCodec.formatInstant(it) == value }

    private fun isCanonicalBase64(value: String): Boolean =
        value.isNotEmpty() && runCatching { PublicSignalCodec.decodeCiphertext(value) }.isSuccess

    private fun isX25519Spki(value: String): Boolean =
        runCatching { PublicSignalCodec.decodeCiphertext(value) }.getOrNull()
            ?.let { it.size == 44 && it.copyOf(12).contentEquals(PublicSignalCodec.x25519SpkiPrefix) } == true

    private fun JsonObject.text(name: String): String =
        (getValue(name) as JsonPrimitive).also { require(it.isString) }.content

    private fun JsonObject.number(name: String): Int =
        (getValue(name) as JsonPrimitive).also { require(!it.isString) }.intOrNull ?: throw IllegalArgumentException(name)
}

/** The host authorization request as PublicSignalClient sends it. */
fun AccountHostAuthorizationRequest.buildRequest(now: Instant): JsonObject =
    HostAuthorizationProtocol.buildRequest(this, now)

/** The host's answer to [request], checked against it. */
fun JsonElement?.parseResolution(request: AccountHostAuthorizationRequest, now: Instant): AccountHostAuthorizationResolution =
    HostAuthorizationProtocol.parseResolution(this, request, now)

/*
 * Wraps one account's and one device's calls to a signalling and reminder relay over HTTP. Each
 * public method builds a JSON body with kotlinx.serialization and sends it through the private
 * sendRequest. It then demands one exact status code, and checks the reply's top-level key set and
 * schema version before decoding. The account and device ids fixed at construction are checked
 * against outgoing sessions, signals, registrations and authorization requests, and against
 * incoming envelopes and credentials. Each request fetches a fresh session token, and the two
 * long-poll calls stretch the transport timeout past the server wait. A wrong status throws
 * IllegalArgumentException naming the status, while transport failures become
 * IllegalStateException.
 */
package app.evlabex

import app.account.AccountHostAuthorizationRequest
import app.account.AccountHostAuthorizationResolution
import app.account.PublicSignalEnvelope
import app.account.PublicSignals
import app.account.PublicTurnCredential
import app.account.buildRequest
import app.account.parseResolution
import app.network.ServerClock
import com.obdavan.remote.controller.reminder.ReminderDeviceEncryptionDirectoryV1
import com.obdavan.remote.controller.reminder.ReminderDeviceEncryptionRegistrationV1
import com.obdavan.remote.controller.reminder.ReminderPushRegistrationV1
import com.obdavan.remote.controller.reminder.ReminderRelayEnvelopeV1
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.util.concurrent.CancellationException

/**
 * All of its own fields are read-only, and requestSessionTokenJson is invoked anew for every
 * request rather than cached.
 */
class PublicSignalClient(
    private val baseUrl: String,
    private val accountId: String,
    private val deviceId: String,
    private val requestSessionTokenJson: suspend () -> String,
    private val transport: SignalTransport
) {
    init {
        // Checked once at construction, so later binding comparisons use ids already matched to
        // accountIdPattern and devicePattern; a mismatch, or a baseUrl refused by requireSafeUrl,
        // makes construction throw.
        require(accountIdPattern.matches(accountId) && devicePattern.matches(deviceId)) { "invalid-public-signal-client-subject" }
        requireSafeUrl(baseUrl)
    }

    suspend fun createSession(session: SignalingSessionRoute) {
        // The route must belong to this account with this device as its controller; a route naming
        // this device only as host is rejected before any request is sent.
        require(session.accountId == accountId && session.controllerDeviceId == deviceId) {
            "public-signal-client-session-binding-mismatch"
        }
        val body = buildJsonObject {
            put("accountId", session.accountId)
            put("sessionId", session.sessionId)
            put("controllerDeviceId", session.controllerDeviceId)
            put("hostDeviceId", session.hostDeviceId)
            put("connectionAttemptId", session.connectionAttemptId)
            // attemptNumber is fixed at 1 in this body whatever the route holds.
            put("attemptNumber", 1)
            put("createdAt", session.createdAt)
            put("expiresAt", session.expiresAt)
        }.toString()
        val response = sendRequest("/v1/sessions", "POST", body, 10_000)
        // 204 is the only accepted reply; for example, a 409 throws with the message
        // "public-signal-http-409".
        require(response.status == 204) { "public-signal-http-${response.status}" }
    }

    suspend fun sendSignal(envelope: PublicSignalEnvelope) {
        // The envelope is validated first and then bound: its payload must come from this account
        // and this device, so nothing is sent under another sender's ids.
        PublicSignals.validateEnvelope(envelope)
        require(envelope.payload.accountId == accountId && envelope.payload.fromDeviceId == deviceId) {
            "public-signal-client-envelope-binding-mismatch"
        }
        val body = PublicSignals.encodeEnvelope(envelope)
        val response = sendRequest("/v1/signals", "POST", body, 10_000)
        require(response.status == 202) { "public-signal-http-${response.status}" }
    }

    suspend fun receiveSignals(waitMillis: Int): List<PublicSignalEnvelope> {
        // waitMillis is passed as waitMs even when it is 0, unlike waitForHostAuthorization, which
        // omits the query for 0.
        require(waitMillis in 0..25_000) { "invalid-public-signal-wait" }
        val path = "/v1/signals?waitMs=$waitMillis"
        // The transport timeout is the wait plus 10 000 ms, so a poll the relay holds for the full
        // 25 000 ms still has until 35 000 ms to answer.
        val response = sendRequest(path, "GET", null, waitMillis + 10_000)
        require(response.status == 200) { "public-signal-http-${response.status}" }
        // The status is checked before the body is parsed, so a non-200 body never reaches the
        // JSON parser.
        val envelope = response.body.parseJsonOrThrow("invalid-public-signal-response")
        // Key-set equality rejects missing and extra top-level fields alike, and the schema
        // version must be exactly 1.
        require(
            envelope.keys == setOf("schemaVersion", "envelopes") &&
                envelope.getSchemaVersion() == 1
        ) { "invalid-public-signal-response" }
        val envelopes = checkNotNull(envelope["envelopes"]) { "invalid-public-signal-response" }.jsonArray
        // At most 256 envelopes per poll; an empty array yields an empty list.
        require(envelopes.size <= 256) { "invalid-public-signal-response" }
        // Each element is re-serialized to text and parsed by PublicSignals. One envelope
        // addressed to another account or device throws, and the caller then gets none of the
        // batch, valid ones included.
        return envelopes.map {
            PublicSignals.parseEnvelope(it.toString()).also { parsed ->
                require(parsed.payload.accountId == accountId && parsed.payload.toDeviceId == deviceId) {
                    "public-signal-client-envelope-binding-mismatch"
                }
            }
        }
    }

    suspend fun acknowledgeReminders(envelopeIds: List<String>): Int {
        // Comparing the set size with the list size detects duplicates: two copies of
        // "envelope_abcdefgh" give 1 against 2 and are rejected.
        val uniqueIds = envelopeIds.toSet()
        // Between 1 and 256 ids, all distinct, each "envelope_" followed by 8 to 120 letters,
        // digits, '_' or '-'.
        require(
            envelopeIds.isNotEmpty() && envelopeIds.size <= 256 &&
                uniqueIds.size == envelopeIds.size &&
                envelopeIds.all { Regex("^envelope_[A-Za-z0-9_-]{8,120}$").matches(it) }
        ) { "public-signal-client-reminder-ack-invalid" }
        val body = buildJsonObject {
            put("schemaVersion", 1)
            putJsonArray("envelopeIds") { envelopeIds.forEach { add(JsonPrimitive(it)) } }
        }.toString()
        val response = sendRequest("/v1/reminders/notifications/ack", "POST", body, 10_000)
        require(response.status == 200) { "public-signal-http-${response.status}" }
        val root = response.body.parseJsonOrThrow("invalid-reminder-notification-ack-response")
        // A missing field or a value that is not an integer ends as null, which the check below
        // rejects.
        val acknowledged = root["acknowledged"]?.jsonPrimitive?.intOrNull
        // The count may be below the number sent but never above it: with 3 ids, a reply of 2 is
        // returned and a reply of 4 throws.
        require(
            root.keys == setOf("schemaVersion", "acknowledged") &&
                root.getSchemaVersion() == 1 &&
                acknowledged != null && acknowledged in 0..envelopeIds.size
        ) { "invalid-reminder-notification-ack-response" }
        return acknowledged
    }

    suspend fun deleteSession(sessionId: String) {
        // The pattern "publicsession_" plus 8 to 96 of [A-Za-z0-9_-] also keeps '/', '?' and '%'
        // out of the URL path built on the next line.
        require(Regex("^publicsession_[A-Za-z0-9_-]{8,96}$").matches(sessionId)) { "invalid-public-signaling-session" }
        val response = sendRequest("/v1/sessions/$sessionId", "DELETE", null, 10_000)
        require(response.status == 204) { "public-signal-http-${response.status}" }
    }

    internal suspend fun requestTurnCredentials(sessionId: String): PublicTurnCredential {
        // The same session id pattern as deleteSession, under a different error message.
        require(Regex("^publicsession_[A-Za-z0-9_-]{8,96}$").matches(sessionId)) { "invalid-turn-credential-request" }
        val body = buildJsonObject { put("sessionId", sessionId) }.toString()
        val response = sendRequest("/v1/turn-credentials", "POST", body, 10_000)
        require(response.status == 200) { "public-signal-http-${response.status}" }
        val envelope = response.body.parseJsonOrThrow("invalid-public-signal-response")
        require(
            envelope.keys == setOf("schemaVersion", "credential") &&
                envelope.getSchemaVersion() == 1
        ) { "invalid-public-signal-response" }
        // The credential is assembled field by field from the inner object rather than through a
        // serializer, and the inner object's own schemaVersion is passed through as read.
        val credentialObject = checkNotNull(envelope["credential"]) { "invalid-public-signal-response" }.jsonObject
        val credential = PublicTurnCredential(
            schemaVersion = credentialObject.getSchemaVersion(),
            authorizationId = credentialObject.getString("authorizationId"),
            sessionId = credentialObject.getString("sessionId"),
            controllerDeviceId = credentialObject.getString("controllerDeviceId"),
            hostDeviceId = credentialObject.getString("hostDeviceId"),
            relayRegion = credentialObject.getString("relayRegion"),
            urls = checkNotNull(credentialObject["urls"]) { "invalid-public-signal-response" }
                .jsonArray.mapTo(ArrayList()) { it.jsonPrimitive.content },
            username = credentialObject.getString("username"),
            credential = credentialObject.getString("credential"),
            issuedAt = credentialObject.getString("issuedAt"),
            expiresAt = credentialObject.getString("expiresAt"),
            natProbeUrls = credentialObject["natProbeUrls"]?.jsonArray?.map {
                require(it.jsonPrimitive.isString)
                it.jsonPrimitive.content
            }
        ).also(PublicSignals::validateTurnCredential)
        // Either side of the session may ask: the credential must name the requested session and
        // have this device as its controller or its host.
        require(credential.sessionId == sessionId &&
            (credential.controllerDeviceId == deviceId || credential.hostDeviceId == deviceId)
        ) {
            "public-signal-client-turn-binding-mismatch"
        }
        return credential
    }

    suspend fun fetchReminderInbox(): List<ReminderRelayEnvelopeV1> {
        val response = sendRequest(
            "/v1/reminders/notifications?programNotifications=1",
            "GET",
            null,
            10_000
        )
        require(response.status == 200) { "public-signal-http-${response.status}" }
        val envelope = response.body.parseJsonOrThrow("invalid-reminder-inbox-response")
        require(
            envelope.keys == setOf("schemaVersion", "envelopes") &&
                envelope.getSchemaVersion() == 1
        ) { "invalid-reminder-inbox-response" }
        val envelopes = checkNotNull(envelope["envelopes"]) { "invalid-reminder-inbox-response" }.jsonArray
        require(envelopes.size <= 256) { "invalid-reminder-inbox-response" }
        // Each element is decoded with the shared json instance and checked only for
        // targetDeviceId. One envelope for another device throws, so that stray envelope fails the
        // whole fetch.
        return envelopes.map {
            json.decodeFromString(
                ReminderRelayEnvelopeV1.serializer(),
                it.toString()
            ).also { envelope ->
                require(envelope.targetDeviceId == deviceId) {
                    "public-signal-client-reminder-binding-mismatch"
                }
            }
        }
    }

    /**
     * Returns the relay's `allowed` flag for program delivery of [envelopeId].
     */
    suspend fun checkProgramDelivery(envelopeId: String): Boolean {
        // The same envelope id pattern as acknowledgeReminders; a failure here throws
        // IllegalArgumentException with the default require message.
        require(Regex("^envelope_[A-Za-z0-9_-]{8,120}$").matches(envelopeId))
        val body = buildJsonObject {
            put("schemaVersion", 1)
            put("envelopeId", envelopeId)
        }.toString()
        val response = sendRequest(
            "/v1/reminders/program-delivery-check",
            "POST",
            body,
            10_000
        )
        require(response.status == 200) { "public-signal-http-${response.status}" }
        val root = response.body.parseJsonOrThrow("program-delivery-response-invalid")
        require(
            root.keys == setOf("schemaVersion", "allowed") &&
                root.getSchemaVersion() == 1
        )
        // boolean accepts only the literals true and false; a value such as "yes" or 1 throws
        // instead of reading as false.
        return checkNotNull(root["allowed"]) { "program-delivery-response-invalid" }.jsonPrimitive.boolean
    }

    suspend fun registerEncryptionKey(registration: ReminderDeviceEncryptionRegistrationV1): ReminderDeviceEncryptionRegistrationV1 {
        require(registration.deviceId == deviceId) { "public-signal-client-reminder-binding-mismatch" }
        // Only a schema 1, android, x25519 registration for this device is sent.
        require(
            registration.schemaVersion == 1 &&
                registration.platform == "android" &&
                registration.publicKeyAlgorithm == "x25519"
        ) { "invalid-reminder-encryption-key-request" }
        val body = buildJsonObject {
            put("schemaVersion", 1)
            put(
                "registration",
                buildJsonObject {
                    put("schemaVersion", registration.schemaVersion)
                    put("deviceId", registration.deviceId)
                    put("platform", registration.platform)
                    put("publicKeyAlgorithm", registration.publicKeyAlgorithm)
                    put("publicKeySpkiBase64", registration.publicKeySpkiBase64)
                    put("publicKeyFingerprintSha256", registration.publicKeyFingerprintSha256)
                    put("updatedAt", registration.updatedAt)
                }
            )
        }.toString()
        val response = sendRequest(
            "/v1/reminders/encryption-key",
            "PUT",
            body,
            10_000
        )
        require(response.status == 200) { "public-signal-http-${response.status}" }
        val root = response.body.parseJsonOrThrow("invalid-reminder-encryption-key-response")
        require(
            root.keys == setOf("schemaVersion", "registration") &&
                root.getSchemaVersion() == 1
        ) { "invalid-reminder-encryption-key-response" }
        // The relay must echo back a registration equal under == to the one sent, so any
        // difference, such as a changed updatedAt, throws.
        return json.decodeFromString(
            ReminderDeviceEncryptionRegistrationV1.serializer(),
            checkNotNull(root["registration"]) { "invalid-reminder-encryption-key-response" }.toString()
        ).also { parsed ->
            require(parsed == registration) { "reminder-encryption-key-response-mismatch" }
        }
    }

    suspend fun registerPushToken(
        registrationInput: ReminderPushRegistrationV1
    ): ReminderPushRegistrationV1 {
        // The validated copy, not the raw input, is what gets bound, sent and compared with the
        // reply.
        val registration = registrationInput.validated()
        require(registration.deviceId == deviceId) {
            "public-signal-client-reminder-binding-mismatch"
        }
        registration.validated()
        val body = buildJsonObject {
            put("schemaVersion", 1)
            put(
                "registration",
                buildJsonObject {
                    put("schemaVersion", registration.schemaVersion)
                    put("deviceId", registration.deviceId)
                    put("platform", registration.platform)
                    put("provider", registration.provider)
                    put("environment", registration.environment)
                    put("token", registration.token)
                    put("updatedAt", registration.updatedAt)
                }
            )
        }.toString()
        val response = sendRequest(
            "/v1/reminders/push-registration",
            "PUT",
            body,
            10_000
        )
        require(response.status == 200) { "public-signal-http-${response.status}" }
        val root = response.body.parseJsonOrThrow("invalid-reminder-push-registration-response")
        require(
            root.keys == setOf("schemaVersion", "registration") &&
                root.getSchemaVersion() == 1
        ) { "invalid-reminder-push-registration-response" }
        // The reply passes through validated() under the same rules as the input before the
        // equality check.
        return json.decodeFromString(
            ReminderPushRegistrationV1.serializer(),
            checkNotNull(root["registration"]) { "invalid-reminder-push-registration-response" }.toString()
        ).validated().also { parsed ->
            require(parsed == registration) { "reminder-push-registration-response-mismatch" }
        }
    }

    suspend fun fetchEncryptionDirectory(): ReminderDeviceEncryptionDirectoryV1 {
        val response = sendRequest("/v1/reminders/encryption-keys", "GET", null, 10_000)
        require(response.status == 200) { "public-signal-http-${response.status}" }
        val root = response.body.parseJsonOrThrow("invalid-reminder-encryption-directory-response")
        require(
            root.keys == setOf("schemaVersion", "directory") &&
                root.getSchemaVersion() == 1
        ) { "invalid-reminder-encryption-directory-response" }
        // Unlike the inbox and the registrations, the directory is decoded without any check
        // against accountId or deviceId.
        return json.decodeFromString(
            ReminderDeviceEncryptionDirectoryV1.serializer(),
            checkNotNull(root["directory"]) { "invalid-reminder-encryption-directory-response" }.toString()
        )
    }

    /**
     * No body is sent, so nothing names the registration beyond the path and the session token.
     */
    suspend fun deletePushRegistration() {
        val response = sendRequest(
            "/v1/reminders/push-registration",
            "DELETE",
            null,
            10_000
        )
        require(response.status == 204) { "public-signal-http-${response.status}" }
    }

    suspend fun setDeliveryPreference(enabled: Boolean) {
        // enabled goes out as a JSON boolean, and 204 is the only accepted reply.
        val body = buildJsonObject {
            put("schemaVersion", 1)
            put("enabled", enabled)
        }.toString()
        val response = sendRequest(
            "/v1/reminders/delivery-preference",
            "POST",
            body,
            10_000
        )
        require(response.status == 204) { "public-signal-http-${response.status}" }
    }

    suspend fun requestHostAuthorization(
        request: AccountHostAuthorizationRequest
    ): AccountHostAuthorizationResolution {
        // The request must be for this account, with this device as the controller identity.
        require(request.account.accountId == accountId && request.controllerIdentity.deviceId == deviceId) {
            "public-signal-client-account-authorization-binding-mismatch"
        }
        val body = buildJsonObject {
            put("schemaVersion", 1)
            // buildRequest reads ServerClock at send time, and parseResolution below reads it
            // again after the reply arrives. The two instants can therefore differ by the round
            // trip.
            put("request", request.buildRequest(ServerClock.now()))
        }.toString()
        val response = sendRequest("/v1/account/host-authorizations", "POST", body, 10_000)
        // This call expects 202, whereas waitForHostAuthorization expects 200.
        require(response.status == 202) { "public-signal-http-${response.status}" }
        val envelope = response.body.parseJsonOrThrow("invalid-public-signal-response")
        require(
            envelope.keys == setOf("schemaVersion", "resolution") &&
                envelope.getSchemaVersion() == 1
        ) { "invalid-public-signal-response" }
        return envelope["resolution"].parseResolution(
            request,
            ServerClock.now()
        )
    }

    suspend fun waitForHostAuthorization(
        request: AccountHostAuthorizationRequest,
        waitMillis: Int
    ): HostAuthorization {
        require(waitMillis in 0..25_000) { "invalid-account-authorization-wait" }
        require(
            request.account.accountId == accountId &&
                request.controllerIdentity.deviceId == deviceId
        ) {
            "public-signal-client-account-authorization-binding-mismatch"
        }
        // waitMs is appended only when positive. A requestId of "r1" with 5000 gives
        // "/v1/account/host-authorizations/r1?waitMs=5000" and a 15 000 ms timeout, while 0 gives
        // the bare path and 10 000 ms.
        val path = buildString {
            append("/v1/account/host-authorizations/")
            append(request.requestId)
            if (waitMillis > 0) append("?waitMs=").append(waitMillis)
        }
        val response = sendRequest(path, "GET", null, waitMillis + 10_000)
        require(response.status == 200) { "public-signal-http-${response.status}" }
        val envelope = response.body.parseJsonOrThrow("invalid-public-signal-response")
        require(
            envelope.keys == setOf("schemaVersion", "resolution") &&
                envelope.getSchemaVersion() == 1
        ) { "invalid-public-signal-response" }
        // eventWaitSupported comes from the HTTP response object, not from the JSON body.
        return HostAuthorization(
            resolution = envelope["resolution"].parseResolution(
                request,
                ServerClock.now()
            ),
            eventWaitSupported = response.authorizationEventWaitSupported
        )
    }

    private suspend fun sendRequest(
        path: String,
        method: String,
        body: String?,
        timeoutMillis: Int
    ): PublicSignalHttpResponse = runCatching {
        // Joins baseUrl, stripped of trailing slashes, to a path that always starts with '/', so a
        // baseUrl ending in "/" or "//" still yields a single slash.
        transport.sendRequest(
            method = method,
            target = baseUrl.trimEnd('/') + path,
            token = requestSessionTokenJson(),
            bodyJson = body,
            timeoutMs = timeoutMillis
        )
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        // runCatching also catches failures from requestSessionTokenJson, so a token failure is
        // reported as service-unavailable too. Cancellation is rethrown first, so coroutine
        // cancellation still propagates instead of being wrapped.
        throw IllegalStateException("public-signal-service-unavailable", error)
    }
}

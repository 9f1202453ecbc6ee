/*
 * Wraps the account service's HTTPS API: each operation checks its inputs, builds a JSON body,
 * sends it through one of three send paths, and checks the JSON reply field by field before
 * returning a domain object or throwing an error code. Account-token calls go through sendRequest
 * and sendAuthorized, which retry once with a refreshed token after a plain 401.
 * Device-authenticated calls go through sendAuthenticatedRequest, which adds device headers and
 * also retries once when the device credential is rejected; the plan catalog is fetched with no
 * token at all. Transport failures other than coroutine cancellation become
 * "account-service-unavailable", and validation failures throw ApiErrorException codes through
 * fail or the protocol helpers. Device claims and host-binding redemptions are signed by the local
 * identity over JSON that is built here, and claimWithIdentity runs a claim through a second
 * client that shares this one's transport, clock and client-info supplier.
 */
package account

import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import app.accountidentity.AccountIdentityRecord
import app.accountidentity.AccountIdentityStore
import app.accountidentity.IdentityRepository
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeParseException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import app.login.QrDecision
import app.login.QrLoginApi
import app.login.QrLoginDesktop
import app.login.QrLoginProtocol
import app.login.QrLoginScan
import app.login.TvPairingApi
import app.login.TvPairingProtocol
import app.account.AccountMode
import app.account.AccountStatus
import app.account.AccountPublicSummary
import app.account.CryptoCodec
import app.account.AccountDeviceClaimPayload
import app.account.AccountDeviceDirectory
import app.account.DeviceDirectoryParser
import app.account.AccountPublicDeviceIdentity
import app.account.AccountProviderSnapshot
import app.account.HostBindingOffer
import app.account.HostBindingSupport
import app.account.HostBindingRedemptionPayload
import app.account.AccountPlanCatalog
import app.account.PlanArgumentException
import app.account.PlanCatalog
import app.account.AccountPlanResponse
import app.account.AccountDeviceClaim

/**
 * HTTPS client for the account service device-directory, host-binding and login-device APIs.
 *
 * @property configuration Account-service origin configuration.
 * @property accessToken Supplies a current account-service access token.
 * @property identity Local device identity supplier and signer.
 * @property transport Network transport supplying response status and body.
 * @property clock Time source used by offer and redemption checks.
 * @property deviceAccess Supplies the device id and device access token for device-authenticated requests.
 * @property clientInfo Supplies locally detected client metadata sent with a device claim.
 * @property refreshAccessToken Exchanges a rejected access token for a new one, if possible.
 */
class AccountServiceClient(
    val configuration: OidcConfiguration,
    val accessToken: suspend () -> String,
    val identity: IdentityRepository,
    val transport: HttpTransport = defaultTransport(configuration),
    val clock: () -> Instant = NowSupplier,
    val deviceAccess: DeviceAccessTokenProvider? = null,
    val clientInfo: suspend () -> DeviceClientInfo?,
    val refreshAccessToken: (suspend (String) -> String?)? = null,
) : QrLoginApi, TvPairingApi {

    /** Sends one request with the given bearer token; any transport failure other than cancellation becomes "account-service-unavailable". */
    suspend fun sendOnce(path: String, method: String, body: JsonObject?, bearerToken: String): HttpResponseData =
        sendAccountRequest(path, method, body, bearerToken)

    /** [sendOnce] under the first commit's name. Guess: rests on its frame AuthStateInitContinuation alone, a static call of the receiver and four values that keeps no local, as this one tail call needs none. */
    suspend fun sendAccountRequest(path: String, method: String, body: JsonObject?, bearerToken: String): HttpResponseData {
        // runCatching also catches CancellationException, so the steps below must rethrow it
        // first; otherwise a cancelled coroutine would be reported as an unavailable service.
        val result = runCatching {
            // Trailing slashes are trimmed from the base and nothing is inserted before the path,
            // so every path must begin with "/"; a base ending in "api/" joined with
            // "/v1/account/devices" gives a single slash between them.
            transport.send(configuration.apiBaseUrl.trimEnd('/') + path, method, body?.toString(), bearerToken)
        }
        val error = result.exceptionOrNull()
        if (error is CancellationException) {
            throw error
        }
        if (error != null) {
            // The cause is dropped: callers see only the code, with no limit or retry value
            // attached.
            throw ApiErrorException("account-service-unavailable", null)
        }
        // Failure was excluded just above, so this only unwraps the response.
        return result.getOrThrow()
    }

    /** Requires an active directory entry that carries the offer's exact host key. */
    fun verifyHostBindingDirectory(offer: HostBindingOffer, directory: AccountDeviceDirectory) {
        // All five conditions must hold on the same entry, so an entry that has been revoked, has
        // lost the "host" role or carries a rotated key does not count as a match.
        val host = offer.hostIdentity
        // The failure code thrown here is the only one that refreshDirectory retries.
        directory.devices.firstOrNull {
            it.deviceId == host.deviceId &&
                it.revokedAt == null &&
                "host" in it.roles &&
                it.publicKeyFingerprintSha256 == host.publicKeyFingerprintSha256 &&
                it.publicKeySpkiBase64 == host.publicKeySpkiBase64
        } ?: fail("host-binding-directory-refresh-mismatch")
    }

    /**
     * The envelope must have exactly two keys, schemaVersion and the named key;
     * {"schemaVersion":1,"offer":{…}} passes, while the same object with an extra key or without
     * "offer" fails.
     */
    fun requireSchemaVersionOne(value: JsonObject, key: String) {
        // Set equality ignores key order, so only the key names matter.
        if (value.keys == setOf("schemaVersion", key)) {
            val version = value["schemaVersion"]
            // intOrNull is null for a fractional or non-numeric version, so a version of 1.5 or 2
            // falls through to the failure below.
            if (version != null && version.jsonPrimitive.intOrNull == 1) {
                return
            }
        }
        // Reached for any mismatch in key set or version, so every envelope fault gives the same
        // generic code.
        fail("invalid-account-service-response")
    }

    /**
     * Only a JSON string is accepted: a missing key, JSON null, a number or a boolean all give the
     * generic invalid-response code.
     */
    fun requireString(value: JsonObject, key: String): String =
        (value[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            ?: fail("invalid-account-service-response")

    /**
     * A missing key or content that is not a boolean gives the generic invalid-response code.
     */
    fun requireBoolean(value: JsonObject, key: String): Boolean =
        value[key]?.jsonPrimitive?.booleanOrNull ?: fail("invalid-account-service-response")

    /** Claims this device with a per-account identity, authenticated by a fixed access token. */
    suspend fun claimWithIdentity(
        store: AccountIdentityStore,
        record: AccountIdentityRecord,
        bearerToken: String,
    ): AccountDeviceDirectory {
        // The nested client gets no deviceAccess and keeps refreshAccessToken at its default of
        // null, so its requests never refresh a token after a 401.
        val accountConfiguration = configuration
        // The supplier always returns the same token, so both requests made by claimDevice use the
        // token that the caller passed in.
        val tokenSupplier: suspend () -> String = { bearerToken }
        // The per-account identity replaces this client's own identity, so the nested claim signs
        // with the record's key.
        val accountIdentity = store.identityFor(record)
        // Arguments are positional and follow the constructor order: configuration, token
        // supplier, identity, transport, clock, device access, client info.
        return AccountServiceClient(
            accountConfiguration,
            tokenSupplier,
            accountIdentity,
            transport,
            clock,
            null,
            clientInfo,
        ).claimDevice()
    }

    /**
     * Parses one deletion request strictly and returns its timestamps as the original strings, not
     * as parsed instants.
     */
    fun parseAccountDeletion(element: JsonElement?): AccountDeletionStatus {
        val value = element as? JsonObject ?: fail("invalid-account-deletion-response")
        // All eight keys must be present and no others; completedAt and lastFailureCode may be
        // JSON null, but they may not be missing.
        if (
            value.keys != setOf(
                "schemaVersion",
                "requestId",
                "state",
                "requestedAt",
                "executeAfter",
                "cancellable",
                "completedAt",
                "lastFailureCode",
            ) ||
            requireInt(value, "schemaVersion") != 1
        ) {
            fail("invalid-account-deletion-response")
        }
        val requestedAt = requireString(value, "requestedAt")
        val executeAfter = requireString(value, "executeAfter")
        // Both timestamps must parse as Instant, because the rule below compares them.
        val requested = parseInstantOrNull(requestedAt) ?: fail("invalid-account-deletion-response")
        val execute = parseInstantOrNull(executeAfter) ?: fail("invalid-account-deletion-response")
        val state = requireString(value, "state")
        // optionalString fails on a missing key and returns null only for an explicit JSON null.
        val completedAt = optionalString(value, "completedAt")
        val lastFailureCode = optionalString(value, "lastFailureCode")
        // requestId must be "delete_" followed by 16 to 96 letters, digits, underscores or
        // hyphens; executeAfter must be exactly 86,400,000 ms (24 hours) after requestedAt, so a
        // gap of 23 h 59 m fails.
        if (
            !Regex("^delete_[A-Za-z0-9_-]{16,96}$").matches(requireString(value, "requestId")) ||
            state !in setOf("scheduled", "provider-deletion-pending", "local-deletion-pending", "completed", "cancelled") ||
            Duration.between(requested, execute).toMillis() != 86_400_000L ||
            (completedAt != null && parseInstantOrNull(completedAt) == null) ||
            (lastFailureCode != null && !Regex("^[a-z0-9-]{1,80}$").matches(lastFailureCode))
        ) {
            fail("invalid-account-deletion-response")
        }
        // requestId is read a second time here; the value is the same one that passed the pattern
        // check above.
        return AccountDeletionStatus(
            requireString(value, "requestId"),
            state,
            requestedAt,
            executeAfter,
            requireBoolean(value, "cancellable"),
            completedAt,
            lastFailureCode,
        )
    }

    /** Sends one device-authenticated request; failures other than cancellation become "account-service-unavailable". */
    suspend fun sendWithDeviceHeaders(
        path: String,
        method: String,
        body: JsonObject?,
        bearerToken: String,
        headers: Map<String, String>,
    ): HttpResponseData = postJson(path, method, body, bearerToken, headers)

    /** [sendWithDeviceHeaders] under the first commit's name. Guess: rests on its frame LoginStateInitContinuation alone, a static call of the receiver and five values that keeps no local, as this one transport call needs none. */
    suspend fun postJson(
        path: String,
        method: String,
        body: JsonObject?,
        bearerToken: String,
        headers: Map<String, String>,
    ): HttpResponseData = try {
        // Unlike sendAccountRequest, this catches only Exception, so an Error thrown by the
        // transport propagates unchanged; CancellationException is an Exception subtype, which is
        // why its clause must come first.
        transport.send(configuration.apiBaseUrl.trimEnd('/') + path, method, body?.toString(), bearerToken, headers)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        throw ApiErrorException("account-service-unavailable", null)
    }

    /**
     * intOrNull also rejects numbers outside the Int range, so a value such as 3000000000 fails
     * like a missing key.
     */
    fun requireInt(value: JsonObject, key: String): Int =
        value[key]?.jsonPrimitive?.intOrNull ?: fail("invalid-account-service-response")

    /**
     * Separates absent from null: the key must be present, an explicit null returns null, and any
     * non-string value fails.
     */
    fun optionalString(value: JsonObject, key: String): String? {
        val element = value[key] ?: fail("invalid-account-service-response")
        if (element is JsonNull) {
            return null
        }
        return (element as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            ?: fail("invalid-account-service-response")
    }

    /** Sends with the given token, retrying once with a refreshed token after a plain 401. */
    suspend fun sendAuthorized(path: String, method: String, body: JsonObject?, bearerToken: String): JsonObject {
        // The first attempt uses the caller's token; at most one more request is made.
        var response = sendOnce(path, method, body, bearerToken)
        if (shouldRetryWithFreshToken(response)) {
            val refresh = refreshAccessToken
            if (refresh != null) {
                // The refresher receives the rejected token. A null result means no replacement is
                // available, and in that case the original 401 response is kept and reported
                // below.
                val refreshed = refresh(bearerToken)
                if (refreshed != null) {
                    response = sendOnce(path, method, body, refreshed)
                }
            }
        }
        val status = response.status
        if (status in 200..299) {
            // A body that is valid JSON but not an object makes the cast throw inside runCatching,
            // so an array body also gives invalid-account-service-response.
            val parsed = runCatching { json.parseToJsonElement(response.body) as JsonObject }
            if (parsed.exceptionOrNull() != null) {
                fail("invalid-account-service-response")
            }
            return parsed.getOrThrow()
        }
        // This parse is used to pick out "account-device-removed", which is thrown as
        // AccountDeviceException instead of ApiErrorException.
        val error = LoginDeviceProtocol.parseError(status, response.body)
        if (error.code == "account-device-removed") {
            throw AccountDeviceException(error)
        }
        // errorCode falls back to "account-service-unavailable" when the body carries no usable
        // code.
        val code = errorCode(response.body, response.status)
        // The limit or retry-after seconds are kept only when parseError and errorCode read the
        // same code from the body.
        throw ApiErrorException(code, if (error.code == code) error.deviceLimit ?: error.retryAfterSeconds else null)
    }

    /**
     * Creates a deletion request; processNow only selects the send path, and both paths post the
     * same body.
     */
    suspend fun requestAccountDeletion(confirmation: String, processNow: Boolean): AccountDeletionStatus {
        // The match is exact and case-sensitive, so "delete" fails before any network call.
        if (confirmation != "DELETE") {
            fail("account-deletion-confirmation-required")
        }
        val body = buildJsonObject { put("schemaVersion", 1); put("confirmation", confirmation) }
        val value = if (processNow) {
            // The device-authenticated path returns null on a 204, and parseAccountDeletion then
            // fails with invalid-account-deletion-response.
            sendAuthenticatedRequest("/v1/account/deletion-requests", "POST", body)
        } else {
            sendRequest("/v1/account/deletion-requests", "POST", body)
        }
        return parseAccountDeletion(value)
    }

    /** Resolves a nine-digit binding code into a validated host-binding offer. */
    suspend fun resolveHostBindingCode(rawCode: String): HostBindingOffer {
        // Non-digits are stripped, so "123 456 789" and "123-456-789" both become "123456789".
        // isDigit also keeps non-ASCII digits, which the ASCII-only pattern below then rejects.
        val code = rawCode.filter { it.isDigit() }
        // Exactly nine ASCII digits must remain; "12345678" fails without a request being sent.
        if (!Regex("^[0-9]{9}$").matches(code)) {
            fail("invalid-host-binding-code")
        }
        // jsonBody puts schemaVersion 1 into the body before bindingCode.
        val body = jsonBody { put("bindingCode", code) }
        val value = sendRequest(
            "/v1/account/host-binding-offers/resolve",
            "POST",
            body,
        )
        // Checks the outer envelope before the offer itself is inspected.
        requireSchemaVersionOne(value, "offer")
        val element = value["offer"] ?: fail("invalid-host-binding-response")
        // The clock is read once, after the reply has arrived, and this single reading is used for
        // the freshness checks below.
        val now = clock()
        // The offer object must carry the seven listed fields as checked by
        // HostBindingProtocol.requireObject.
        val offerJson = HostBindingProtocol.requireObject(
            element,
            setOf("schemaVersion", "service", "bindingId", "bindingCode", "hostIdentity", "createdAt", "expiresAt"),
        )
        // The version is only read here; the check that it equals 1 comes with the final checks.
        val schemaVersion = offerJson["schemaVersion"]?.jsonPrimitive?.intOrNull
            ?: HostBindingSupport.fail("invalid-host-binding-offer")
        val service = HostBindingSupport.requireString(offerJson, "service")
        val bindingId = HostBindingSupport.requireString(offerJson, "bindingId")
        val bindingCode = HostBindingSupport.requireString(offerJson, "bindingCode")
        val hostJson = HostBindingProtocol.requireObject(
            offerJson["hostIdentity"],
            setOf(
                "schemaVersion",
                "deviceId",
                "displayName",
                "platform",
                "appVersion",
                "roles",
                "publicKeyAlgorithm",
                "publicKeySpkiBase64",
                "publicKeyFingerprintSha256",
                "createdAt",
                "updatedAt",
            ),
        )
        // Any role element without primitive content fails. A numeric role yields its text and is
        // then rejected by the role-set check below.
        val rolesJson = hostJson["roles"] as? JsonArray ?: HostBindingSupport.fail("invalid-host-binding-offer")
        val roles = rolesJson.map {
            (it as? JsonPrimitive)?.contentOrNull ?: HostBindingSupport.fail("invalid-host-binding-offer")
        }
        val hostVersion = hostJson["schemaVersion"]?.jsonPrimitive?.intOrNull
            ?: HostBindingSupport.fail("invalid-host-binding-offer")
        // The identity is built before it is checked; nothing returns it until every check below
        // has passed.
        val host = AccountPublicDeviceIdentity(
            hostVersion,
            HostBindingSupport.requireString(hostJson, "deviceId"),
            HostBindingSupport.requireString(hostJson, "displayName"),
            HostBindingSupport.requireString(hostJson, "platform"),
            HostBindingSupport.requireString(hostJson, "appVersion"),
            roles,
            HostBindingSupport.requireString(hostJson, "publicKeyAlgorithm"),
            HostBindingSupport.requireString(hostJson, "publicKeySpkiBase64"),
            HostBindingSupport.requireString(hostJson, "publicKeyFingerprintSha256"),
            HostBindingSupport.requireString(hostJson, "createdAt"),
            HostBindingSupport.requireString(hostJson, "updatedAt"),
        )
        // The host identity must be version 1, its id must match DEVICE_ID, and it must list at
        // least one role.
        if (hostVersion != 1 || !HostBindingProtocol.DEVICE_ID.matches(host.deviceId) || roles.isEmpty()) {
            HostBindingSupport.fail("invalid-host-binding-offer")
        }
        // Only "controller" and "host" are known roles; a single unknown role rejects the whole
        // offer.
        if (roles.any { it !in setOf("controller", "host") }) {
            HostBindingSupport.fail("invalid-host-binding-offer")
        }
        // The host key must be ed25519, and both identity timestamps must parse.
        if (
            host.publicKeyAlgorithm != "ed25519" ||
            HostBindingProtocol.parseInstant(host.createdAt) == null ||
            HostBindingProtocol.parseInstant(host.updatedAt) == null
        ) {
            HostBindingSupport.fail("invalid-host-binding-offer")
        }
        val createdAt = HostBindingSupport.requireString(offerJson, "createdAt")
        val expiresAt = HostBindingSupport.requireString(offerJson, "expiresAt")
        // Built ahead of the final checks but returned only after they pass.
        val offer = HostBindingOffer(schemaVersion, service, bindingId, bindingCode, host, createdAt, expiresAt)
        val created = HostBindingProtocol.parseInstant(createdAt)
        val expires = HostBindingProtocol.parseInstant(expiresAt)
        // The offer window must be positive and at most 300,000 ms. createdAt may be at most 5 s
        // ahead of the local clock, so creation at now+4 s passes and now+6 s fails, and the offer
        // must not have expired yet; an offer created at T that expires at T+301 s fails.
        if (
            schemaVersion != 1 ||
            service != "codow-host-binding" ||
            !HostBindingProtocol.BINDING_ID.matches(bindingId) ||
            !HostBindingProtocol.BINDING_CODE.matches(bindingCode) ||
            "host" !in host.roles ||
            created == null ||
            expires == null ||
            expires <= created ||
            expires.toEpochMilli() - created.toEpochMilli() > 300_000L ||
            created > now.plusSeconds(5L) ||
            expires <= now
        ) {
            HostBindingSupport.fail("invalid-host-binding-offer")
        }
        return offer
    }

    /**
     * Reads the desktop session that is waiting for this signed-in device to approve a QR login.
     */
    override suspend fun scanQrLogin(loginId: String): QrLoginScan {
        // require throws IllegalArgumentException carrying the message, not ApiErrorException, so
        // callers see a different exception type for a malformed id.
        require(QrLoginProtocol.LOGIN_ID.matches(loginId)) { "invalid-qr-login-request" }
        val body = jsonBody { put("loginId", loginId) }
        // A 204 returns null, which fails the cast on the next line.
        val element = sendAuthenticatedRequest("/v1/account/qr-login/sessions/scan", "POST", body)
        val value = element as? JsonObject ?: QrLoginProtocol.fail()
        // The reply must have exactly these five keys, echo the same loginId and be in the
        // "scanned" state.
        if (
            value.keys != setOf("schemaVersion", "loginId", "state", "expiresAt", "desktop") ||
            QrLoginProtocol.schemaVersion(value) != 1 ||
            QrLoginProtocol.readString(value, "loginId") != loginId ||
            QrLoginProtocol.readString(value, "state") != "scanned"
        ) {
            QrLoginProtocol.fail()
        }
        // expiresAt is read from the session itself; the desktop's requestedAt is read later,
        // while building the result.
        val expiresAt = QrLoginProtocol.readInstant(value, "expiresAt")
        val desktop = value["desktop"] as? JsonObject ?: QrLoginProtocol.fail()
        val fields = desktop.keys
        val required = QrLoginProtocol.REQUIRED_DESKTOP_FIELDS
        // The desktop keys must include every required field and may include only required or
        // optional ones; an unknown key fails.
        if (!fields.containsAll(required) || !(required + QrLoginProtocol.OPTIONAL_DESKTOP_FIELDS).containsAll(fields)) {
            QrLoginProtocol.fail()
        }
        val platform = QrLoginProtocol.readString(desktop, "platform")
        val deviceName = QrLoginProtocol.readString(desktop, "deviceName")
        val appVersion = QrLoginProtocol.readString(desktop, "appVersion")
        // approximateNetwork must be present even when its value is JSON null; an absent key
        // fails.
        val networkElement = desktop["approximateNetwork"] ?: QrLoginProtocol.fail()
        val approximateNetwork = if (networkElement is JsonNull) {
            null
        } else {
            (networkElement as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull ?: QrLoginProtocol.fail()
        }
        // sameNetwork must be present; a null value stands for unknown.
        val sameNetworkElement = desktop["sameNetwork"] ?: QrLoginProtocol.fail()
        val sameNetwork = if (sameNetworkElement is JsonNull) {
            null
        } else {
            (sameNetworkElement as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull ?: QrLoginProtocol.fail()
        }
        // When the flag is absent, the device name is treated as self-reported.
        val deviceNameSelfReported = if (desktop.containsKey("deviceNameSelfReported")) {
            QrLoginProtocol.readBoolean(desktop, "deviceNameSelfReported")
        } else {
            true
        }
        // Without an explicit flag, extra confirmation is required unless both sides share a network.
        val extraConfirmationRequired = if (desktop.containsKey("extraConfirmationRequired")) {
            QrLoginProtocol.readBoolean(desktop, "extraConfirmationRequired")
        } else {
            // A null sameNetwork counts as not shared: true gives false, while false or null gives
            // true.
            sameNetwork != true
        }
        // The platform must be a known value, the name and network label must pass the
        // display-text check, and the app version must match its pattern.
        if (
            platform !in QrLoginProtocol.PLATFORMS ||
            !QrLoginProtocol.isDisplayText(deviceName) ||
            !QrLoginProtocol.APP_VERSION.matches(appVersion) ||
            (approximateNetwork != null && !QrLoginProtocol.isDisplayText(approximateNetwork))
        ) {
            QrLoginProtocol.fail()
        }
        return QrLoginScan(
            loginId,
            expiresAt,
            QrLoginDesktop(
                platform,
                deviceName,
                appVersion,
                approximateNetwork,
                sameNetwork,
                QrLoginProtocol.readInstant(desktop, "requestedAt"),
                deviceNameSelfReported,
                extraConfirmationRequired,
            ),
        )
    }

    /**
     * Reads a waiting TV pairing and reshapes it as a QR login scan so that callers can treat both
     * flows alike.
     */
    override suspend fun scanTvPairing(pairingId: String): QrLoginScan {
        // require throws IllegalArgumentException with no message when the id fails the pattern.
        require(TvPairingProtocol.PAIRING_ID.matches(pairingId))
        val body = jsonBody { put("pairingId", pairingId) }
        val element = sendAuthenticatedRequest("/v1/account/tv-pairing/scan", "POST", body)
        // requireResponse checks the reply against the pairing id and the listed field names.
        val value = TvPairingProtocol.requireResponse(
            element,
            pairingId,
            "deviceName",
            "appVersion",
            "expiresAt",
            "sameNetwork",
            "approximateNetwork",
            "requestedAt",
            "extraConfirmationRequired",
        )
        val deviceName = TvPairingProtocol.readString(value, "deviceName")
        val appVersion = TvPairingProtocol.readString(value, "appVersion")
        // An absent key is not JsonNull, so it reaches readString and is rejected there, not
        // treated as null.
        val approximateNetwork = if (value["approximateNetwork"] == JsonNull) {
            null
        } else {
            TvPairingProtocol.readString(value, "approximateNetwork")
        }
        // The device name must not be blank, must be at most 64 UTF-16 chars and must contain no
        // ISO control or format character (category Cf, such as a zero-width joiner); the network
        // label is only length-checked.
        if (
            deviceName.isBlank() ||
            deviceName.length > 64 ||
            deviceName.any { it.isISOControl() || Character.getType(it) == Character.FORMAT.toInt() } ||
            !TvPairingProtocol.APP_VERSION.matches(appVersion) ||
            (approximateNetwork != null && approximateNetwork.length > 64)
        ) {
            TvPairingProtocol.fail()
        }
        val sameNetwork = if (value["sameNetwork"] == JsonNull) {
            null
        } else {
            TvPairingProtocol.readBoolean(value, "sameNetwork")
        }
        val extraConfirmationRequired = TvPairingProtocol.readBoolean(value, "extraConfirmationRequired")
        // The service must ask for extra confirmation whenever the network is not known to be
        // shared; sameNetwork false or null together with extraConfirmationRequired false fails.
        if (sameNetwork != true && !extraConfirmationRequired) {
            TvPairingProtocol.fail()
        }
        // The platform is fixed to "android-tv" and the name is always marked self-reported, since
        // the TV reply carries neither field.
        val desktop = QrLoginDesktop(
            "android-tv",
            deviceName,
            appVersion,
            approximateNetwork,
            sameNetwork,
            TvPairingProtocol.readInstant(value, "requestedAt"),
            true,
            extraConfirmationRequired,
        )
        // The pairing id takes the place of the login id in the returned scan.
        return QrLoginScan(pairingId, TvPairingProtocol.readInstant(value, "expiresAt"), desktop)
    }

    suspend fun sendLoginDeviceVerification(phoneNumber: String?): LoginDeviceVerificationSent {
        // phoneNumber is left out of the body when null, not sent as JSON null.
        val body = buildJsonObject {
            put("schemaVersion", 1)
            if (phoneNumber != null) {
                put("phoneNumber", phoneNumber)
            }
        }
        // A 204 with no body fails here, because a verification reply is required.
        val element = sendAuthenticatedRequest("/v1/account/login-devices/verification/send", "POST", body)
            ?: fail("invalid-login-device-verification-response")
        val value = element as? JsonObject
            ?: LoginDeviceProtocol.fail("invalid-login-device-verification-response")
        if (
            value.keys != setOf("schemaVersion", "maskedPhone", "resendAfterSeconds", "codeTtlSeconds") ||
            LoginDeviceProtocol.readInt(value, "schemaVersion") != 1
        ) {
            LoginDeviceProtocol.fail("invalid-login-device-verification-response")
        }
        val masked = LoginDeviceProtocol.readString(value, "maskedPhone")
        val resend = LoginDeviceProtocol.readInt(value, "resendAfterSeconds")
        val ttl = LoginDeviceProtocol.readInt(value, "codeTtlSeconds")
        // The masked phone must match its pattern, the resend wait must be 1 to 3600 s and the
        // code lifetime 30 to 3600 s; a TTL of 20 fails.
        if (!LoginDeviceProtocol.MASKED_PHONE.matches(masked) || resend !in 1..3600 || ttl !in 30..3600) {
            LoginDeviceProtocol.fail("invalid-login-device-verification-response")
        }
        return LoginDeviceVerificationSent(masked, resend, ttl)
    }

    /** Sends a request authenticated with the current account access token. */
    suspend fun sendRequest(
        path: String,
        method: String,
        body: JsonObject?,
    ): JsonObject {
        // A token is requested on every call, so each request gets whatever the supplier holds at
        // that moment.
        val bearerToken = accessToken()
        return sendAuthorized(path, method, body, bearerToken)
    }

    /**
     * Re-reads the directory until it carries the offer's host entry, within the given attempt bound.
     *
     * Only a "host-binding-directory-refresh-mismatch" is retried.
     */
    suspend fun refreshDirectory(
        offer: HostBindingOffer,
        directory: AccountDeviceDirectory,
        attempts: Int,
        retryDelayMillis: Long,
        readDirectory: suspend () -> AccountDeviceDirectory,
    ): AccountDeviceDirectory {
        // Both bounds throw IllegalArgumentException whose message is the code, before any
        // directory is checked.
        require(attempts in 1..20) { "invalid-host-binding-projection-attempts" }
        require(retryDelayMillis in 0L..2000L) { "invalid-host-binding-projection-delay" }
        // The passed-in directory is checked first, so with attempts = 3 it is checked up to three
        // times and readDirectory runs at most twice.
        var current = directory
        repeat(attempts) { attempt ->
            try {
                verifyHostBindingDirectory(offer, current)
                // A non-local return from the inline repeat ends the function as soon as the host
                // entry matches.
                return current
            } catch (error: ApiErrorException) {
                // Other error codes are rethrown at once, and the mismatch itself is rethrown on
                // the last attempt without any further delay.
                if (
                    error.code != "host-binding-directory-refresh-mismatch" ||
                    attempt == attempts - 1
                ) {
                    throw error
                }
                // The wait comes before each re-read, so the longest extra wait is (attempts − 1)
                // × retryDelayMillis, at most 19 × 2000 ms.
                delay(retryDelayMillis)
                current = readDirectory()
            }
        }
        // Each pass of the loop returns or throws, so this only gives the function a final
        // expression of type Nothing.
        fail("host-binding-directory-refresh-mismatch")
    }

    /** A 401 that is not a device-level error may be retried with a refreshed access token. */
    fun shouldRetryWithFreshToken(response: HttpResponseData): Boolean {
        // Returns true only for a 401 when a refresher exists and the error code does not start
        // with "account-device-".
        val status = response.status
        return status == 401 &&
            refreshAccessToken != null &&
            !errorCode(response.body, status).startsWith("account-device-")
    }

    suspend fun cancelAccountDeletion(requestId: String): AccountDeletionStatus {
        // Uses the same id pattern that parseAccountDeletion applies, so malformed ids fail before
        // any request is sent.
        if (!Regex("^delete_[A-Za-z0-9_-]{16,96}$").matches(requestId)) {
            fail("invalid-account-deletion-request")
        }
        val body = buildJsonObject { put("schemaVersion", 1); put("requestId", requestId) }
        // This request goes through the account-token path, not the device-authenticated one.
        return parseAccountDeletion(sendRequest("/v1/account/deletion-requests/cancel", "POST", body))
    }

    /** Claims this device for the signed-in account and returns the verified device directory. */
    suspend fun claimDevice(): AccountDeviceDirectory {
        // The local public identity is converted once and used for the request, the signature and
        // the checks on the reply.
        val deviceIdentity = toDeviceIdentity(identity.currentDeviceIdentity())
        // The first step sends only the device id and receives a challenge payload to sign.
        val body = buildJsonObject { put("schemaVersion", 1); put("deviceId", deviceIdentity.deviceId) }
        val claimResponse = sendRequest("/v1/account/device-claims", "POST", body)
        requireSchemaVersionOne(claimResponse, "payload")
        val payloadJson = claimResponse["payload"] as? JsonObject
            ?: fail("invalid-account-device-claim-response")
        // The payload must have exactly these seven keys before any of them is read.
        if (
            payloadJson.keys != setOf(
                "schemaVersion",
                "service",
                "accountId",
                "deviceId",
                "challengeNonce",
                "issuedAt",
                "expiresAt",
            )
        ) {
            fail("invalid-account-device-claim-response")
        }
        val payload = AccountDeviceClaimPayload(
            requireInt(payloadJson, "schemaVersion"),
            requireString(payloadJson, "service"),
            requireString(payloadJson, "accountId"),
            requireString(payloadJson, "deviceId"),
            requireString(payloadJson, "challengeNonce"),
            requireString(payloadJson, "issuedAt"),
            requireString(payloadJson, "expiresAt"),
        )
        // Keys are added in alphabetical order at every level, and the signature covers the bytes
        // that CryptoCodec produces from this object.
        val signingInput = CryptoCodec.serializeElement(
            buildJsonObject {
                put(
                    "identity",
                    buildJsonObject {
                        put("appVersion", deviceIdentity.appVersion)
                        put("createdAt", deviceIdentity.createdAt)
                        put("deviceId", deviceIdentity.deviceId)
                        put("displayName", deviceIdentity.displayName)
                        put("platform", deviceIdentity.platform)
                        put("publicKeyAlgorithm", deviceIdentity.publicKeyAlgorithm)
                        put("publicKeyFingerprintSha256", deviceIdentity.publicKeyFingerprintSha256)
                        put("publicKeySpkiBase64", deviceIdentity.publicKeySpkiBase64)
                        put("roles", JsonArray(deviceIdentity.roles.map { JsonPrimitive(it) }))
                        put("schemaVersion", deviceIdentity.schemaVersion)
                        put("updatedAt", deviceIdentity.updatedAt)
                    },
                )
                put(
                    "payload",
                    buildJsonObject {
                        put("accountId", payload.accountId)
                        put("challengeNonce", payload.challengeNonce)
                        put("deviceId", payload.deviceId)
                        put("expiresAt", payload.expiresAt)
                        put("issuedAt", payload.issuedAt)
                        put("schemaVersion", payload.schemaVersion)
                        put("service", payload.service)
                    },
                )
            },
        )
        // The string returned for the signing input is used as the Base64 signature of the claim.
        val signature = identity.loadRecord(signingInput)
        val claim = AccountDeviceClaim(payload, deviceIdentity, signatureBase64 = signature)
        // The validation below runs after signing but before anything is sent in the exchange.
        val deviceId = deviceIdentity.deviceId
        // The clock is read, but the claim window is checked only between issuedAt and expiresAt.
        clock()
        val roles = deviceIdentity.roles
        // The signature must be 64 to 256 Base64 chars. The identity must be version 1, with a
        // valid id, a name of at most 64 chars, a known platform and a version of at most 32
        // chars, and 1 or 2 roles with no duplicates.
        if (
            signature.length !in 64..256 ||
            !DeviceDirectoryParser.BASE64.matches(signature) ||
            deviceIdentity.schemaVersion != 1 ||
            !DeviceDirectoryParser.DEVICE_ID.matches(deviceId) ||
            !DeviceDirectoryParser.isValidText(64, deviceIdentity.displayName) ||
            deviceIdentity.platform !in DeviceDirectoryParser.PLATFORMS ||
            !DeviceDirectoryParser.isValidText(32, deviceIdentity.appVersion) ||
            roles.isEmpty() ||
            roles.size > 2 ||
            roles.toSet().size != roles.size
        ) {
            DeviceDirectoryParser.fail("invalid-device-claim")
        }
        // Each role must be in DeviceDirectoryParser.ROLES.
        if (roles.any { it !in DeviceDirectoryParser.ROLES }) {
            DeviceDirectoryParser.fail("invalid-device-claim")
        }
        val spki = deviceIdentity.publicKeySpkiBase64
        // The key must be ed25519 with SPKI Base64 of at most 512 chars, and it must have a valid
        // fingerprint and parseable timestamps.
        if (
            deviceIdentity.publicKeyAlgorithm != "ed25519" ||
            spki.length > 512 ||
            !DeviceDirectoryParser.BASE64.matches(spki) ||
            !DeviceDirectoryParser.FINGERPRINT.matches(deviceIdentity.publicKeyFingerprintSha256) ||
            DeviceDirectoryParser.parseInstant(deviceIdentity.createdAt) == null ||
            DeviceDirectoryParser.parseInstant(deviceIdentity.updatedAt) == null
        ) {
            DeviceDirectoryParser.fail("invalid-device-claim")
        }
        val claimed = claim.payload
        val issued = DeviceDirectoryParser.parseInstant(claimed.issuedAt)
        val expires = DeviceDirectoryParser.parseInstant(claimed.expiresAt)
        // The service must be "arc-account-device-claim", the challenge must name this device, and
        // the window must be at most 300,000 ms: T to T+300 s passes, while T to T+301 s fails.
        if (
            claimed.schemaVersion != 1 ||
            claimed.service != "arc-account-device-claim" ||
            !DeviceDirectoryParser.ACCOUNT_ID.matches(claimed.accountId) ||
            !DeviceDirectoryParser.DEVICE_ID.matches(claimed.deviceId) ||
            claimed.deviceId != deviceId ||
            !DeviceDirectoryParser.NONCE.matches(claimed.challengeNonce) ||
            issued == null ||
            expires == null ||
            expires <= issued ||
            expires.toEpochMilli() - issued.toEpochMilli() > 300_000L
        ) {
            DeviceDirectoryParser.fail("invalid-device-claim-payload")
        }
        // clientInfo is optional; when it is null the clientInfo object is left out entirely.
        val info = clientInfo()
        val exchange = buildJsonObject {
            put("schemaVersion", 1)
            put(
                "claim",
                buildJsonObject {
                    put(
                        "payload",
                        buildJsonObject {
                            put("schemaVersion", claim.payload.schemaVersion)
                            put("service", claim.payload.service)
                            put("accountId", claim.payload.accountId)
                            put("deviceId", claim.payload.deviceId)
                            put("challengeNonce", claim.payload.challengeNonce)
                            put("issuedAt", claim.payload.issuedAt)
                            put("expiresAt", claim.payload.expiresAt)
                        },
                    )
                    // The identity is written with HostBindingSupport's map layout, not the
                    // alphabetical layout used for signing.
                    put("identity", HostBindingSupport.identityToOfferMap(claim.identity))
                    put("signatureAlgorithm", "ed25519")
                    put("signatureBase64", claim.signatureBase64)
                },
            )
            if (info != null) {
                val model = info.model
                val osVersion = info.osVersion
                val formFactor = info.formFactor
                // Bad client info fails the whole claim instead of being dropped: the form factor
                // must be known, osVersion at most 32 chars and model at most 64 chars.
                if (
                    formFactor !in LoginDeviceProtocol.FORM_FACTORS ||
                    (osVersion != null && !LoginDeviceProtocol.isValidText(32, osVersion)) ||
                    (model != null && !LoginDeviceProtocol.isValidText(64, model))
                ) {
                    LoginDeviceProtocol.fail("invalid-account-device-client-info")
                }
                // Null osVersion or model values are written as JSON null.
                put(
                    "clientInfo",
                    buildJsonObject {
                        put("formFactor", formFactor)
                        put("osVersion", osVersion)
                        put("model", model)
                    },
                )
            }
        }
        // The exchange is sent with the same account token and returns the directory together with
        // a self-registration record.
        val value = sendRequest("/v1/account/device-claims/exchange", "POST", exchange)
        // The reply must have exactly these three keys with version 1; anything else reaches the
        // failure at the end.
        if (
            value.keys == setOf("schemaVersion", "directory", "selfRegistration") &&
            value["schemaVersion"]?.jsonPrimitive?.intOrNull == 1
        ) {
            val registration = value["selfRegistration"] as? JsonObject
                ?: fail("invalid-account-device-claim-response")
            // The self-registration must have exactly these eleven keys and must echo this claim's
            // account, device and platform.
            if (
                registration.keys == setOf(
                    "schemaVersion",
                    "service",
                    "accountId",
                    "deviceId",
                    "platform",
                    "roles",
                    "publicKeySpkiBase64",
                    "publicKeyFingerprintSha256",
                    "registeredAt",
                    "verifiedAt",
                    "status",
                ) &&
                requireInt(registration, "schemaVersion") == 1 &&
                requireString(registration, "service") == "codow-account-device-self-registration" &&
                requireString(registration, "accountId") == payload.accountId &&
                requireString(registration, "deviceId") == deviceIdentity.deviceId &&
                requireString(registration, "platform") == deviceIdentity.platform
            ) {
                val rolesJson = registration["roles"] as? JsonArray
                    ?: fail("invalid-account-device-claim-response")
                val registeredRoles = rolesJson.map {
                    (it as? JsonPrimitive)?.takeIf { role -> role.isString }?.contentOrNull
                        ?: fail("invalid-account-device-claim-response")
                }
                // Roles are compared as lists, so ["host","controller"] does not match
                // ["controller","host"].
                if (
                    registeredRoles == deviceIdentity.roles &&
                    requireString(registration, "publicKeySpkiBase64") == deviceIdentity.publicKeySpkiBase64 &&
                    requireString(registration, "publicKeyFingerprintSha256") == deviceIdentity.publicKeyFingerprintSha256 &&
                    requireString(registration, "status") == "active"
                ) {
                    // Both timestamps must parse, and verifiedAt may not be earlier than either
                    // registeredAt or the challenge's issuedAt.
                    val registeredAt = parseInstantOrNull(requireString(registration, "registeredAt"))
                        ?: fail("invalid-account-device-claim-response")
                    val verifiedAt = parseInstantOrNull(requireString(registration, "verifiedAt"))
                        ?: fail("invalid-account-device-claim-response")
                    val issuedAt = parseInstantOrNull(payload.issuedAt)
                        ?: fail("invalid-account-device-claim-response")
                    if (verifiedAt < registeredAt || verifiedAt < issuedAt) {
                        fail("invalid-account-device-claim-response")
                    }
                    val directoryElement = value["directory"] ?: fail("invalid-account-device-claim-response")
                    // The directory element is turned back into text and parsed by
                    // DeviceDirectoryParser's own rules.
                    val directory = DeviceDirectoryParser.parseDeviceDirectory(directoryElement.toString())
                    val self = directory.devices.firstOrNull { it.deviceId == deviceIdentity.deviceId }
                    // The directory must belong to the claimed account and hold a live entry for
                    // this device with the same key and fingerprint.
                    if (
                        directory.accountId != payload.accountId ||
                        self == null ||
                        self.revokedAt != null ||
                        self.publicKeySpkiBase64 != deviceIdentity.publicKeySpkiBase64 ||
                        self.publicKeyFingerprintSha256 != deviceIdentity.publicKeyFingerprintSha256
                    ) {
                        fail("account-device-claim-result-mismatch")
                    }
                    return directory
                }
            }
            // Reached when any self-registration check above fails.
            fail("invalid-account-device-claim-response")
        }
        // Reached when the outer envelope does not match.
        fail("invalid-account-device-claim-response")
    }

    /**
     * Claims this device with the account's own identity; an unauthorized claim is retried once
     * with a regenerated identity when the record allows it.
     */
    suspend fun claimAccountDevice(accountId: String, store: AccountIdentityStore): AccountDeviceDirectory {
        // A single token is used for both attempts; no refresh happens between them.
        val bearerToken = accessToken()
        var record = store.loadRecord(accountId)
        val directory = try {
            claimWithIdentity(store, record, bearerToken)
        } catch (error: ApiErrorException) {
            // Only "account-device-claim-not-authorized" for a regenerable record leads to a
            // retry; every other error propagates.
            if (error.code != "account-device-claim-not-authorized" || !record.regenerable) {
                throw error
            }
            // The regenerated record replaces the old one, so markClaimed below marks the identity
            // that actually succeeded. A second failure propagates as is.
            record = store.regenerate(record)
            claimWithIdentity(store, record, bearerToken)
        }
        // The directory must belong to the requested account, even when the claim itself
        // succeeded.
        if (directory.accountId != accountId) {
            throw ApiErrorException("account-directory-mismatch", null)
        }
        // The record is marked claimed only after a successful claim and a matching account.
        store.markClaimed(record)
        return directory
    }

    suspend fun confirmLoginDeviceCode(code: String): String {
        // Exactly six ASCII digits and nothing is stripped, unlike binding codes, so "123 456"
        // fails.
        if (!Regex("^[0-9]{6}$").matches(code)) {
            LoginDeviceProtocol.fail("invalid-login-device-request")
        }
        val body = buildJsonObject { put("schemaVersion", 1); put("code", code) }
        val element = sendAuthenticatedRequest("/v1/account/login-devices/verification/confirm", "POST", body)
            ?: fail("invalid-login-device-verification-response")
        val value = element as? JsonObject
            ?: LoginDeviceProtocol.fail("invalid-login-device-verification-response")
        if (
            value.keys != setOf("schemaVersion", "verifiedUntil") ||
            LoginDeviceProtocol.readInt(value, "schemaVersion") != 1
        ) {
            LoginDeviceProtocol.fail("invalid-login-device-verification-response")
        }
        val verifiedUntil = LoginDeviceProtocol.readString(value, "verifiedUntil")
        // The original string is returned once it has passed the instant check; it is not
        // reformatted.
        if (!LoginDeviceProtocol.isValidInstant(verifiedUntil)) {
            LoginDeviceProtocol.fail("invalid-login-device-verification-response")
        }
        return verifiedUntil
    }

    /** Fetches one page of connection records, optionally filtered by host or controller. */
    suspend fun fetchConnectionRecords(
        before: String?,
        hostDeviceId: String?,
        controllerDeviceId: String?,
        limit: Int,
    ): ConnectionRecordsPage {
        // Every argument is checked before any request: limit must be 1 to 100, and each optional
        // filter must match its pattern.
        if (
            limit !in 1..100 ||
            (before != null && !ConnectionRecordsProtocol.CURSOR.matches(before)) ||
            (hostDeviceId != null && !ConnectionRecordsProtocol.DEVICE_ID.matches(hostDeviceId)) ||
            (controllerDeviceId != null && !ConnectionRecordsProtocol.DEVICE_ID.matches(controllerDeviceId))
        ) {
            throw ApiErrorException("invalid-connection-records-request", null)
        }
        // Parameters appear in a fixed order (limit, before, host, controller), and null filters
        // are left out, so limit 20 with only a cursor gives "limit=20&before=…".
        val query = buildList {
            add("limit=$limit")
            if (before != null) add("before=$before")
            if (hostDeviceId != null) add("host=$hostDeviceId")
            if (controllerDeviceId != null) add("controller=$controllerDeviceId")
        }.joinToString("&")
        // A 204 with no body fails, because a page reply is required.
        val element = sendAuthenticatedRequest(
            "/v1/account/connection-records?$query",
            "GET",
            null,
        ) ?: fail("invalid-connection-records-response")
        val value = element as? JsonObject ?: ConnectionRecordsProtocol.fail()
        // The reply must have exactly these six keys with version 1, or it reaches the failure at
        // the end.
        if (
            value.keys == setOf("schemaVersion", "generatedAt", "planTier", "visibleDays", "records", "nextCursor")
        ) {
            val version = ConnectionRecordsProtocol.readLong(value["schemaVersion"])
            if (version == 1L) {
                val generatedAt = ConnectionRecordsProtocol.readString(value["generatedAt"])
                val planTier = ConnectionRecordsProtocol.readString(value["planTier"])
                val visibleDays = ConnectionRecordsProtocol.readLong(value["visibleDays"])
                    ?: ConnectionRecordsProtocol.fail()
                val records = value["records"] as? JsonArray ?: ConnectionRecordsProtocol.fail()
                // nextCursor must be present; JSON null marks the last page.
                val cursorElement = value["nextCursor"] ?: ConnectionRecordsProtocol.fail()
                val nextCursor = if (cursorElement is JsonNull) {
                    null
                } else {
                    ConnectionRecordsProtocol.readString(cursorElement)
                }
                // visibleDays must be 1 to 366 and the records array may hold at most 100 entries,
                // whatever limit was requested.
                if (
                    !ConnectionRecordsProtocol.isValidInstant(generatedAt) ||
                    planTier !in ConnectionRecordsProtocol.PLAN_TIERS ||
                    visibleDays !in 1L..366L ||
                    records.size > 100 ||
                    (nextCursor != null && !ConnectionRecordsProtocol.CURSOR.matches(nextCursor))
                ) {
                    ConnectionRecordsProtocol.fail()
                }
                // toInt cannot overflow here, because visibleDays is at most 366.
                val days = visibleDays.toInt()
                val parsed = records.map { recordElement ->
                    val record = recordElement as? JsonObject ?: ConnectionRecordsProtocol.fail()
                    // Every record must have exactly these eleven keys, so nullable fields must
                    // still be present.
                    if (
                        record.keys != setOf(
                            "recordId",
                            "kind",
                            "result",
                            "host",
                            "controller",
                            "startedAt",
                            "endedAt",
                            "durationSeconds",
                            "ongoing",
                            "relayed",
                            "endReason",
                        )
                    ) {
                        ConnectionRecordsProtocol.fail()
                    }
                    val recordId = ConnectionRecordsProtocol.readString(record["recordId"])
                    val kind = ConnectionRecordsProtocol.readString(record["kind"])
                    val result = ConnectionRecordsProtocol.readString(record["result"])
                    val startedAt = ConnectionRecordsProtocol.readString(record["startedAt"])
                    val endedAtElement = record["endedAt"] ?: ConnectionRecordsProtocol.fail()
                    val endedAt = if (endedAtElement is JsonNull) {
                        null
                    } else {
                        ConnectionRecordsProtocol.readString(endedAtElement)
                    }
                    val durationElement = record["durationSeconds"] ?: ConnectionRecordsProtocol.fail()
                    val durationSeconds = if (durationElement is JsonNull) {
                        null
                    } else {
                        ConnectionRecordsProtocol.readLong(durationElement) ?: ConnectionRecordsProtocol.fail()
                    }
                    val ongoing = ConnectionRecordsProtocol.readBoolean(record["ongoing"])
                        ?: ConnectionRecordsProtocol.fail()
                    val relayedElement = record["relayed"] ?: ConnectionRecordsProtocol.fail()
                    val relayed = if (relayedElement is JsonNull) {
                        null
                    } else {
                        ConnectionRecordsProtocol.readBoolean(relayedElement) ?: ConnectionRecordsProtocol.fail()
                    }
                    val endReasonElement = record["endReason"] ?: ConnectionRecordsProtocol.fail()
                    val endReason = if (endReasonElement is JsonNull) {
                        null
                    } else {
                        ConnectionRecordsProtocol.readString(endReasonElement)
                    }
                    // An ongoing record may have no endedAt or endReason, and a finished one needs
                    // endedAt but may lack endReason; durationSeconds is not checked against the
                    // timestamps.
                    if (
                        !ConnectionRecordsProtocol.RECORD_ID.matches(recordId) ||
                        !ConnectionRecordsProtocol.CODE.matches(kind) ||
                        (result != "connected" && result != "rejected") ||
                        !ConnectionRecordsProtocol.isValidInstant(startedAt) ||
                        (endedAt != null && !ConnectionRecordsProtocol.isValidInstant(endedAt)) ||
                        (endReason != null && !ConnectionRecordsProtocol.CODE.matches(endReason)) ||
                        (ongoing && (endedAt != null || endReason != null)) ||
                        (!ongoing && endedAt == null)
                    ) {
                        ConnectionRecordsProtocol.fail()
                    }
                    ConnectionRecord(
                        recordId,
                        kind,
                        result,
                        ConnectionRecordsProtocol.parseParty(record["host"]),
                        ConnectionRecordsProtocol.parseParty(record["controller"]),
                        startedAt,
                        endedAt,
                        durationSeconds,
                        ongoing,
                        relayed,
                        endReason,
                    )
                }
                return ConnectionRecordsPage(generatedAt, planTier, days, parsed, nextCursor)
            }
        }
        // Reached when the envelope keys or the version do not match.
        ConnectionRecordsProtocol.fail()
    }

    /**
     * Performs the authenticated terminal QR-login state transition.
     *
     * @param loginId Token of the scanned login session.
     * @param acknowledgeNetworkWarning Sent only together with a confirmation.
     */
    override suspend fun decideQrLogin(loginId: String, decision: QrDecision, acknowledgeNetworkWarning: Boolean) {
        require(QrLoginProtocol.LOGIN_ID.matches(loginId)) { "invalid-qr-login-request" }
        val body = buildJsonObject {
            put("schemaVersion", 1)
            put("loginId", loginId)
            put("decision", decision.wire)
            // The warning acknowledgement is sent only with CONFIRM; with any other decision it is
            // left out even when it is true.
            if (acknowledgeNetworkWarning && decision == QrDecision.CONFIRM) {
                put("acknowledgeNetworkWarning", true)
            }
        }
        val element = sendAuthenticatedRequest("/v1/account/qr-login/sessions/decision", "POST", body)
        val value = element as? JsonObject ?: QrLoginProtocol.fail()
        val fields = setOf("schemaVersion", "loginId", "state")
        // The reply must be exactly loginId, state and schemaVersion, optionally with expiresAt,
        // and its state must equal decision.resultState.
        if (
            (value.keys != fields && value.keys != fields + "expiresAt") ||
            QrLoginProtocol.schemaVersion(value) != 1 ||
            QrLoginProtocol.readString(value, "loginId") != loginId ||
            QrLoginProtocol.readString(value, "state") != decision.resultState
        ) {
            QrLoginProtocol.fail()
        }
        // expiresAt is only checked for being a valid instant; its value is discarded.
        if (value.containsKey("expiresAt")) {
            QrLoginProtocol.readInstant(value, "expiresAt")
        }
    }

    override suspend fun decideTvPairing(pairingId: String, decision: QrDecision, acknowledgeNetworkWarning: Boolean) {
        require(TvPairingProtocol.PAIRING_ID.matches(pairingId))
        val body = buildJsonObject {
            // Unlike decideQrLogin, the acknowledgement is always sent, as false unless the
            // decision is CONFIRM.
            put("schemaVersion", 1); put("pairingId", pairingId); put("decision", decision.wire)
            put("acknowledgeNetworkWarning", acknowledgeNetworkWarning && decision == QrDecision.CONFIRM)
        }
        val element = sendAuthenticatedRequest("/v1/account/tv-pairing/decision", "POST", body)
        val state = TvPairingProtocol.readString(TvPairingProtocol.requireResponse(element, pairingId, "state"), "state")
        // The reply must show the decision's result state, or "consumed" after a CONFIRM; a
        // rejection answered with "consumed" fails.
        if (state != decision.resultState && (decision != QrDecision.CONFIRM || state != "consumed")) {
            TvPairingProtocol.fail()
        }
    }

    suspend fun fetchDeletionRequest(): AccountDeletionStatus? {
        // The envelope must carry a "request" key; JSON null there means that no deletion request
        // exists, and null is returned.
        val value = sendRequest("/v1/account/deletion-request", "GET", null)
        requireSchemaVersionOne(value, "request")
        return value["request"]?.takeUnless { it is JsonNull }?.let(::parseAccountDeletion)
    }

    /**
     * Sends a request authenticated with both the account token and the device access headers.
     *
     * A rejected device access token is refreshed and the request retried once.
     * Returns null for a 204 response.
     */
    suspend fun sendAuthenticatedRequest(
        path: String,
        method: String,
        body: JsonObject?,
    ): JsonElement? {
        // Without a device access provider nothing is sent.
        val access = deviceAccess ?: fail("account-device-access-unavailable")
        var lastError: AccountServiceError? = null
        var attempt = 0
        // At most two passes are made, and each pass may send twice because of the account-token
        // retry, so up to four requests in all.
        while (attempt < 2) {
            val deviceId = access.deviceId()
            val deviceToken = try {
                // The flag is true only on the second pass, which asks the provider for a
                // refreshed device token; a provider failure becomes
                // "account-service-unavailable".
                access.accessToken(attempt == 1)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                throw ApiErrorException("account-service-unavailable", null)
            }
            val headers = buildMap<String, String> {
                put("X-Codow-Device-Id", deviceId)
                // When no device token is available, only the device id header is sent.
                if (deviceToken != null) {
                    put("X-Codow-Device-Access", deviceToken)
                }
            }
            // The account token is fetched again on each pass.
            var bearerToken = accessToken()
            var response = sendWithDeviceHeaders(path, method, body, bearerToken, headers)
            if (shouldRetryWithFreshToken(response)) {
                val refresh = refreshAccessToken
                if (refresh != null) {
                    val refreshed = refresh(bearerToken)
                    if (refreshed != null) {
                        bearerToken = refreshed
                        response = sendWithDeviceHeaders(path, method, body, bearerToken, headers)
                    }
                }
            }
            val status = response.status
            if (status in 200..299) {
                // A 204 returns null, and each caller decides whether that is allowed.
                if (status == 204) {
                    return null
                }
                // Any JSON element is accepted here; callers check its shape, and unparseable text
                // gets the login-devices code whatever the path.
                val parsed = runCatching { LoginDeviceProtocol.json.parseToJsonElement(response.body) }
                if (parsed.exceptionOrNull() != null) {
                    LoginDeviceProtocol.fail("invalid-login-devices-response")
                }
                return parsed.getOrThrow()
            }
            val error = LoginDeviceProtocol.parseError(status, response.body)
            lastError = error
            // The provider's cache is cleared for a removed device before the error is thrown.
            if (error.code == "account-device-removed") {
                access.invalidateCache()
            }
            // Only "account-device-auth-invalid" on the first pass leads to a second pass; every
            // other error, or a repeat of it, is thrown.
            if (error.code != "account-device-auth-invalid" || attempt != 0) {
                throw AccountDeviceException(error)
            }
            attempt++
        }
        throw AccountDeviceException(requireNotNull(lastError))
    }

    /** Reads version-checked correction, deletion, and retention statements. */
    suspend fun fetchDataRights(): ManagedAccountDataRights {
        // The returned statements are fixed policy: any value that differs from the expected ones
        // fails the whole response.
        val value = sendRequest("/v1/account/data-rights", "GET", null)
        if (
            value.keys == setOf("schemaVersion", "correction", "deletion", "retention") &&
            requireInt(value, "schemaVersion") == 1
        ) {
            val correction = value["correction"] as? JsonObject ?: fail("invalid-account-data-rights-response")
            val deletion = value["deletion"] as? JsonObject ?: fail("invalid-account-data-rights-response")
            val retention = value["retention"] as? JsonObject ?: fail("invalid-account-data-rights-response")
            // These are read before the key-set check, so a missing "supported" or "state" gives
            // the generic invalid-account-service-response code.
            val supported = requireBoolean(deletion, "supported")
            val state = requireString(deletion, "state")
            // supported must be true exactly when state is "available". The delay must be 24
            // hours, metadata retention 180 days, and session recording off, so a retention of 90
            // days fails.
            if (
                correction.keys == setOf("accountProfileAuthority", "providerIssuer", "codowDeviceNamesEditableLocally") &&
                requireString(correction, "accountProfileAuthority") == "oidc-provider" &&
                requireString(correction, "providerIssuer").length in 1..512 &&
                requireBoolean(correction, "codowDeviceNamesEditableLocally") &&
                deletion.keys == setOf("supported", "state", "minimumSecurityDelayHours") &&
                state in setOf("available", "provider-and-local-deletion-runtime-pending") &&
                supported == (state == "available") &&
                requireInt(deletion, "minimumSecurityDelayHours") == 24 &&
                retention.keys == setOf("securityEventMetadataDays", "remoteSessionRecording") &&
                requireInt(retention, "securityEventMetadataDays") == 180 &&
                !requireBoolean(retention, "remoteSessionRecording")
            ) {
                return ManagedAccountDataRights(supported, state)
            }
            fail("invalid-account-data-rights-response")
        }
        fail("invalid-account-data-rights-response")
    }

    /** Fetches the account device directory. */
    suspend fun fetchDirectory(): AccountDeviceDirectory {
        // The directory is fetched on the device-authenticated path; a 204 or a non-object reply
        // fails.
        val value = sendAuthenticatedRequest(
            "/v1/account/devices",
            "GET",
            null,
        ) as? JsonObject ?: fail("invalid-account-directory-response")
        // The directory is checked as a JSON envelope here, then turned back into text for
        // DeviceDirectoryParser.
        requireSchemaVersionOne(value, "directory")
        return DeviceDirectoryParser.parseDeviceDirectory(
            value["directory"]?.toString() ?: fail("invalid-account-directory-response"),
        )
    }

    suspend fun fetchPlan(): AccountPlanResponse {
        // The query asks for schema version 3; only PlanArgumentException is mapped to an error
        // code, and other exceptions propagate.
        val value = sendRequest("/v1/account/plan?schemaVersion=3", "GET", null)
        return try {
            PlanCatalog.parseSubscription(value)
        } catch (_: PlanArgumentException) {
            fail("invalid-account-plan-response")
        }
    }

    /** Fetches the public plan catalog; this request carries no access token. */
    suspend fun fetchPlanCatalog(): AccountPlanCatalog {
        val result = runCatching {
            // Only the URL and method are passed: no body, no bearer token and no extra headers.
            transport.send(configuration.apiBaseUrl.trimEnd('/') + "/v1/account/plan-catalog", "GET")
        }
        val error = result.exceptionOrNull()
        if (error == null) {
            val response = result.getOrThrow()
            val status = response.status
            val body = response.body
            if (status !in 200..299) {
                // A non-2xx status throws the service's own error code when the body has a valid
                // one.
                fail(errorCode(body, status))
            }
            // Any exception from catalog parsing is reported as
            // invalid-account-plan-catalog-response.
            val catalog = runCatching { PlanCatalog.parseCatalog(body) }
            if (catalog.exceptionOrNull() != null) {
                fail("invalid-account-plan-catalog-response")
            }
            return catalog.getOrThrow()
        }
        // Cancellation is rethrown; any other transport failure becomes
        // "account-service-unavailable".
        if (error is CancellationException) {
            throw error
        }
        fail("account-service-unavailable")
    }

    /** Fetches and validates the account snapshot. */
    suspend fun fetchSnapshot(): AccountProviderSnapshot {
        val value = sendRequest("/v1/account/session", "GET", null)
        requireSchemaVersionOne(value, "snapshot")
        // The snapshot is turned back into text and parsed again against SNAPSHOT_FIELDS.
        val snapshotText = value["snapshot"]?.toString() ?: fail("invalid-account-session-response")
        val snapshot = DeviceDirectoryParser.parseObject(
            snapshotText,
            "invalid-account-snapshot",
            DeviceDirectoryParser.SNAPSHOT_FIELDS,
        )
        val accountElement = snapshot["account"]
        // An absent or null account both mean that no account is present.
        val account = if (accountElement == null || accountElement is JsonNull) {
            null
        } else {
            val accountJson = DeviceDirectoryParser.requireObject(
                accountElement,
                DeviceDirectoryParser.ACCOUNT_FIELDS,
                "invalid-account-snapshot",
            )
            AccountPublicSummary(
                DeviceDirectoryParser.readString(accountJson, "accountId", "invalid-account-snapshot"),
                DeviceDirectoryParser.readString(accountJson, "displayName", "invalid-account-snapshot"),
            )
        }
        val schemaVersion = (snapshot["schemaVersion"] as? JsonPrimitive)?.intOrNull
            ?: DeviceDirectoryParser.fail("invalid-account-snapshot")
        val modeWire = DeviceDirectoryParser.readString(snapshot, "mode", "invalid-account-snapshot")
        // Mode and status are looked up by their wire strings; an unknown value fails.
        val mode = AccountMode.entries.firstOrNull { it.wire == modeWire }
            ?: DeviceDirectoryParser.fail("invalid-account-snapshot")
        val statusWire = DeviceDirectoryParser.readString(snapshot, "status", "invalid-account-snapshot")
        val status = AccountStatus.entries.firstOrNull { it.wire == statusWire }
            ?: DeviceDirectoryParser.fail("invalid-account-snapshot")
        val refreshedAt = DeviceDirectoryParser.readString(snapshot, "refreshedAt", "invalid-account-snapshot")
        val diagnosticCode = DeviceDirectoryParser.readOptionalString(snapshot, "diagnosticCode", "invalid-account-snapshot")
        // The result is built before it is checked but returned only after both checks pass.
        val result = AccountProviderSnapshot(schemaVersion, mode, status, account, refreshedAt, diagnosticCode)
        if (
            schemaVersion != 1 ||
            DeviceDirectoryParser.parseInstant(refreshedAt) == null ||
            (diagnosticCode != null && !DeviceDirectoryParser.DIAGNOSTIC_CODE.matches(diagnosticCode)) ||
            (
                account != null &&
                    (
                        !DeviceDirectoryParser.ACCOUNT_ID.matches(account.accountId) ||
                            !DeviceDirectoryParser.isValidText(64, account.displayName)
                        )
                )
        ) {
            DeviceDirectoryParser.fail("invalid-account-snapshot")
        }
        val signedIn = status == AccountStatus.SIGNED_IN
        // SIGNED_IN must hold exactly when an account is present, and LOCAL_ONLY may not be signed
        // in; a signed-in status with a null account fails.
        if (signedIn != (account != null) || (mode == AccountMode.LOCAL_ONLY && signedIn)) {
            DeviceDirectoryParser.fail("inconsistent-account-snapshot")
        }
        return result
    }

    /** Fetches the current account-owned login devices. */
    suspend fun fetchLoginDevices(): AuthenticatedLoginDevices {
        // A 204 fails, because a device list is required.
        val element = sendAuthenticatedRequest("/v1/account/login-devices", "GET", null)
            ?: fail("invalid-login-devices-response")
        return LoginDeviceProtocol.parseLoginDevices(element)
    }

    /**
     * Redeems a host-binding offer with a signed redemption and polls once a second until the host
     * approves or rejects it, or the offer window closes.
     */
    suspend fun redeemHostBinding(offer: HostBindingOffer, accountId: String, onPending: () -> Unit) {
        val controller = toDeviceIdentity(identity.currentDeviceIdentity())
        val issuedAt = clock()
        // A malformed offer expiry throws DateTimeParseException directly, not an
        // ApiErrorException.
        val offerExpiresAt = Instant.parse(offer.expiresAt)
        // Expiry is the earlier of the offer's expiry and 300 s from now: an offer ending in 120 s
        // gives 120 s, while one ending in 10 minutes is capped at 300 s.
        val expiresAt = minOf(offerExpiresAt, issuedAt.plusSeconds(300L))
        // require throws IllegalArgumentException once the offer has already expired.
        require(expiresAt > issuedAt) { "host-binding-offer-expired" }
        val redemption = HostBindingRedemptionPayload(
            bindingId = offer.bindingId,
            bindingCode = offer.bindingCode,
            accountId = accountId,
            hostDeviceId = offer.hostIdentity.deviceId,
            controllerDeviceId = controller.deviceId,
            requestedAt = CryptoCodec.formatInstant(issuedAt),
            expiresAt = CryptoCodec.formatInstant(expiresAt),
        )
        // The signature covers the redemption map built with a null signature, and the map that is
        // sent is rebuilt with the signature added.
        val signature = identity.loadRecord(
            CryptoCodec.serializeElement(HostBindingSupport.buildRedemptionMap(redemption, controller, null)),
        )
        val body = buildJsonObject {
            put("schemaVersion", 1)
            put("redemption", HostBindingSupport.buildRedemptionMap(redemption, controller, signature))
        }
        val created = sendRequest("/v1/account/host-binding-redemptions", "POST", body)
        requireSchemaVersionOne(created, "result")
        val createdResult = created["result"] as? JsonObject ?: fail("invalid-host-binding-response")
        // The service must first report the redemption as pending, or no polling starts.
        if (requireString(createdResult, "state") != "pending") {
            fail("invalid-host-binding-response")
        }
        // Called once, after the redemption is accepted and before the first poll.
        onPending()
        // Same bound as the signed expiry, so polling stops when the redemption itself expires.
        val deadline = minOf(offerExpiresAt, issuedAt.plusSeconds(300L))
        while (true) {
            // The clock is checked before each one-second sleep, so the last poll may run up to
            // about a second after the deadline.
            if (!clock().isBefore(deadline)) {
                fail("host-binding-approval-timeout")
            }
            delay(1000L)
            // Each poll reads the state of this controller's redemption for the offer's binding.
            val value = sendRequest(
                "/v1/account/host-binding-redemptions/${offer.bindingId}/controllers/${controller.deviceId}",
                "GET",
                null,
            )
            requireSchemaVersionOne(value, "result")
            val result = value["result"] as? JsonObject ?: fail("invalid-host-binding-response")
            // "approved" returns, "rejected" and unknown states throw, and "pending" polls again.
            when (requireString(result, "state")) {
                "approved" -> return
                "rejected" -> fail("host-binding-rejected")
                "pending" -> continue
                else -> fail("invalid-host-binding-response")
            }
        }
    }

    /** Removes a login device and returns the removed ids with the remaining devices. */
    suspend fun removeLoginDevice(deviceId: String): LoginDeviceRemoveResult {
        // The id is checked locally before any request is sent.
        if (!LoginDeviceProtocol.DEVICE_ID.matches(deviceId)) {
            LoginDeviceProtocol.fail("invalid-login-device-request")
        }
        val body = buildJsonObject { put("schemaVersion", 1); put("deviceId", deviceId) }
        val element = sendAuthenticatedRequest("/v1/account/login-devices/remove", "POST", body)
            ?: fail("invalid-login-device-remove-response")
        val value = element as? JsonObject ?: LoginDeviceProtocol.fail("invalid-login-device-remove-response")
        if (
            value.keys != setOf("schemaVersion", "removedDeviceIds", "loginDevices") ||
            LoginDeviceProtocol.readInt(value, "schemaVersion") != 1
        ) {
            LoginDeviceProtocol.fail("invalid-login-device-remove-response")
        }
        val removedJson = value["removedDeviceIds"] as? JsonArray
            ?: LoginDeviceProtocol.fail("invalid-login-device-remove-response")
        val removed = removedJson.map {
            (it as? JsonPrimitive)?.takeIf { id -> id.isString }?.contentOrNull
                ?: LoginDeviceProtocol.fail("invalid-login-device-remove-response")
        }
        // At most two ids may be removed, with no duplicates, and each must match DEVICE_ID.
        if (removed.size > 2 || removed.toSet().size != removed.size) {
            LoginDeviceProtocol.fail("invalid-login-device-remove-response")
        }
        if (removed.any { !LoginDeviceProtocol.DEVICE_ID.matches(it) }) {
            LoginDeviceProtocol.fail("invalid-login-device-remove-response")
        }
        // The remaining devices are parsed by the same parser that fetchLoginDevices uses.
        val loginDevices = value["loginDevices"] ?: LoginDeviceProtocol.failInvalidResponse()
        return LoginDeviceRemoveResult(removed, LoginDeviceProtocol.parseLoginDevices(loginDevices))
    }

    /**
     * schemaVersion is put first; a fill that puts schemaVersion again replaces the 1.
     */
    private fun jsonBody(fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject {
            put("schemaVersion", 1)
            fill()
        }

    /**
     * Copies every public identity field across in the same order, because the signing and checks
     * run on the account-side type.
     */
    private fun toDeviceIdentity(source: DeviceIdentityPublic): AccountPublicDeviceIdentity = AccountPublicDeviceIdentity(
        source.schemaVersion,
        source.deviceId,
        source.displayName,
        source.platform,
        source.appVersion,
        source.roles,
        source.publicKeyAlgorithm,
        source.publicKeySpkiBase64,
        source.publicKeyFingerprintSha256,
        source.createdAt,
        source.updatedAt,
    )

    companion object {
        private val EXPORT_FIELDS =
            setOf("schemaVersion", "generatedAt", "account", "devices", "dataHandling") +
                "hostEnrollments" + "loginDeviceRemovals"
        private val EXPORT_LOGIN_DEVICE_REMOVAL_FIELDS = setOf(
            "at",
            "actorDeviceId",
            "actorDisplayName",
            "targetDeviceIds",
            "targetDisplayName",
            "verificationId",
            "result",
        )
        private val EXPORT_HOST_ENROLLMENTS_FIELDS =
            setOf("schemaVersion", "accountId", "directoryRevision", "records", "handling")
        private val EXPORT_HOST_ENROLLMENT_FIELDS = setOf(
            "hostDeviceId",
            "status",
            "enrollmentRevision",
            "activatedAt",
            "deactivatedAt",
            "deactivationReason",
            "updatedAt",
        )
        private val EXPORT_DATA_HANDLING_FIELDS =
            setOf("timeBasedExpiry", "retainedAfterLogout", "deletedBy", "withheldStoredFields")
        private val HOST_DEACTIVATION_REASONS =
            listOf("host-security-revocation", "account-deletion", "account-merged-into-another-account")
        private val WITHHELD_ENROLLMENT_FIELDS =
            listOf("hostPublicKeyFingerprintSha256", "controllerDeviceId", "enrollmentId")
        private val LOGIN_DEVICE_REMOVAL_REASONS =
            setOf("owner-logout", "legacy-removal", "host-logout", "login-device-removal")
        private val ACCOUNT_ID_PATTERN = Regex("^account_[A-Za-z0-9_-]{8,80}$")
        private val DEVICE_ID_PATTERN = Regex("^device_[A-Za-z0-9_-]{8,80}$")
        private val REVISION_PATTERN = Regex("^(0|[1-9][0-9]{0,15})$")

        // Used by sendAuthorized and errorCode to parse response bodies into JsonElement.
        val json = Json { ignoreUnknownKeys = false }

        /** Builds the default transport, which treats the account data-export URL separately. */
        fun defaultTransport(configuration: OidcConfiguration): HttpTransport {
            // The URL is built with the same trimming as request URLs, so the predicate matches
            // exactly the URL of a data-export request.
            val dataExportUrl = configuration.apiBaseUrl.trimEnd('/') + "/v1/account/data-export"
            return HttpTransport({ url -> url == dataExportUrl })
        }

        /** Reads the service error code from an error body, falling back to a generic code. */
        fun errorCode(body: String, status: Int): String {
            // Any parse failure, non-object body, missing field or non-primitive "error" gives
            // null inside runCatching.
            val code = runCatching {
                (json.parseToJsonElement(body) as? JsonObject)?.get("error")?.jsonPrimitive?.contentOrNull
            }.getOrNull()
            // The code must be 1 to 80 lowercase letters, digits or hyphens; {"error":"Rate
            // Limited"} falls back to "account-service-unavailable".
            return if (code != null && Regex("^[a-z0-9-]{1,80}$").matches(code)) code else "account-service-unavailable"
        }

        // Returning Nothing lets fail follow ?: and end a branch wherever a value is expected.
        fun fail(code: String): Nothing = throw ApiErrorException(code, null)

        // Only DateTimeParseException is caught; a string that Instant.parse rejects yields null.
        fun parseInstantOrNull(value: String): Instant? = try {
            Instant.parse(value)
        } catch (_: DateTimeParseException) {
            null
        }
    }
}

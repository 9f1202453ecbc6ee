/*
 * Turns account-service JSON into typed results in two ways. parseAccountError never throws: it
 * reads an error envelope into a LoginDeviceFailure and falls back to a status-based code whenever
 * the envelope is off. parseLoginDevices is strict: it checks exact key sets, value types, id
 * patterns, text limits, timestamps and cross-device rules, and any deviation throws
 * ApiErrorException("invalid-login-devices-response"). Both share the typed readers and the text
 * and timestamp checks at the bottom.
 */
package account

import app.account.CryptoCodec
import app.account.LimitParser
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

object AccountResponseParser {
    /**
     * "account_" followed by 8 to 80 letters, digits, underscores or hyphens; "account_abc12345"
     * matches, "account_short" does not.
     */
    private val ACCOUNT_ID_PATTERN = Regex("^account_[A-Za-z0-9_-]{8,80}$")
    internal val DEVICE_ID_PATTERN = Regex("^device_[A-Za-z0-9_-]{8,80}$")
    /**
     * Matches "+86", three digits, four asterisks, then four digits, as in "+86138****1234".
     */
    internal val MASKED_PHONE_PATTERN = Regex("^\\+86[0-9]{3}\\*{4}[0-9]{4}$")
    /**
     * Lowercase slug of 1 to 80 characters whose first character may not be a hyphen.
     */
    private val SLUG_PATTERN = Regex("^[a-z0-9][a-z0-9-]{0,79}$")
    private val PLATFORMS = setOf("windows", "macos", "linux", "unknown", "android", "ios", "harmonyos")
    /**
     * FORM_FACTORS leaves out "unknown", but a listed device's kind is checked against the set
     * below, which allows it.
     */
    internal val FORM_FACTORS = setOf("phone", "tablet", "desktop")
    private val FORM_FACTORS_WITH_UNKNOWN = setOf("phone", "tablet", "desktop", "unknown")
    /**
     * These settings only affect decoding into classes; parseToJsonElement keeps every key, so the
     * parsers below reject extra keys with their own key-set checks.
     */
    internal val JSON = Json {
        ignoreUnknownKeys = false
        explicitNulls = true
    }

    fun failProtocol(code: String): Nothing {
        throw ApiErrorException(code)
    }

    /**
     * The fallback code comes from the status alone: 401 gives "account-auth-required", 429 gives
     * the rate-limited code, 503 gives "login-device-service-unavailable", and 404 gives
     * "account-operation-http-404".
     */
    fun parseAccountError(statusCode: Int, responseBody: String): LoginDeviceFailure {
        val fallback = LoginDeviceFailure(
            status = statusCode,
            code = when {
                statusCode == 401 -> "account-auth-required"
                statusCode == 429 -> "login-device-verification-rate-limited"
                statusCode >= 500 -> "login-device-service-unavailable"
                else -> "account-operation-http-$statusCode"
            },
            removal = null,
            attemptsLeft = null,
            retryAfterSeconds = null,
            deviceLimit = null
        )
        // A body that is not JSON, or is JSON but not an object, becomes null here and returns the
        // fallback.
        val envelope = runCatching { JSON.parseToJsonElement(responseBody) as? JsonObject }.getOrNull()
            ?: return fallback
        val schemaVersion = (envelope["schemaVersion"] as? JsonPrimitive)?.intOrNull
        // A missing schemaVersion, or any value other than 1, means the envelope format is
        // unknown.
        if (schemaVersion != 1) {
            return fallback
        }
        val error = envelope["error"] as? JsonObject ?: return fallback
        // The code must be a JSON string matching the slug pattern; anything else discards the
        // whole envelope, not just the code.
        val errorCode = (error["code"] as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.contentOrNull
            ?.takeIf { SLUG_PATTERN.matches(it) }
            ?: return fallback
        var removalNotice: AccountDeviceRemovalNotice? = null
        // A removal notice is read only for this code, and only from an object with exactly
        // removedAt and byDisplayName.
        if (errorCode == "account-device-removed") {
            val removal = error["removal"] as? JsonObject
            if (removal != null) {
                val removedAt = (removal["removedAt"] as? JsonPrimitive)
                    ?.takeIf { it.isString }
                    ?.contentOrNull
                val byDisplayName = (removal["byDisplayName"] as? JsonPrimitive)
                    ?.takeIf { it.isString }
                    ?.contentOrNull
                // An invalid removal object only drops the notice, not the error itself
                if (removal.keys == setOf("removedAt", "byDisplayName") &&
                    removedAt != null && removedAt.isIsoTimestamp() &&
                    byDisplayName != null && byDisplayName.isValidText(64)
                ) {
                    removalNotice = AccountDeviceRemovalNotice(removedAt = removedAt, byDisplayName = byDisplayName)
                }
            }
        }
        // Must be an unquoted integer from 0 to 5; 7, "3" or null all leave attemptsLeft null
        // without failing the parse.
        val attemptsLeft = (error["attemptsLeft"] as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.intOrNull
            ?.takeIf { it in 0..5 }
        // Must be an unquoted integer from 1 to 3600; 0 or 4000 become null.
        val retryAfterSeconds = (error["retryAfterSeconds"] as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.intOrNull
            ?.takeIf { it in 1..3600 }
        // The limit field is passed to LimitParser only when it accepts the error code; otherwise
        // deviceLimit stays null.
        val limit = if (LimitParser.isLimitErrorCode(errorCode)) {
            LimitParser.parseLimit(error["limit"])
        } else {
            null
        }
        return LoginDeviceFailure(
            status = statusCode,
            code = errorCode,
            removal = removalNotice,
            attemptsLeft = attemptsLeft,
            retryAfterSeconds = retryAfterSeconds,
            deviceLimit = limit
        )
    }

    /**
     * Checks run in order: top-level keys and schema, ids and timestamp, verification, each
     * device, id uniqueness, then the single current device. The first failure throws.
     */
    fun parseLoginDevices(root: JsonElement): LoginDevicesResponse {
        val response = root as? JsonObject ?: failInvalidResponse()
        // Key sets are compared for equality, so a missing key and an extra key both reject the
        // response.
        if (response.keys != setOf("schemaVersion", "accountId", "generatedAt", "currentDeviceId", "verification", "devices") ||
            readInt(response, "schemaVersion") != 1
        ) {
            failInvalidResponse()
        }
        val accountId = readString(response, "accountId")
        val currentDeviceId = readString(response, "currentDeviceId")
        val generatedAt = readString(response, "generatedAt")
        if (!ACCOUNT_ID_PATTERN.matches(accountId) ||
            !DEVICE_ID_PATTERN.matches(currentDeviceId) ||
            !generatedAt.isIsoTimestamp()
        ) {
            failInvalidResponse()
        }
        val verification = response["verification"] as? JsonObject ?: failInvalidResponse()
        // verification must hold only verifiedUntil, which may be an explicit null but must be
        // present.
        if (verification.keys != setOf("verifiedUntil")) {
            failInvalidResponse()
        }
        val verifiedUntil = readNullableString(verification, "verifiedUntil")
        if (verifiedUntil != null && !verifiedUntil.isIsoTimestamp()) {
            failInvalidResponse()
        }
        val devices = response["devices"] as? JsonArray ?: failInvalidResponse()
        // Caps the list at 1,000 entries; an empty list passes here but fails the current-device
        // check below.
        if (devices.size > 1_000) {
            failInvalidResponse()
        }
        val parsedDevices = devices.map { item ->
            val device = item as? JsonObject ?: failInvalidResponse()
            // Every device needs exactly these twelve keys; nullable ones must still be present as
            // null.
            if (device.keys != setOf(
                    "deviceId",
                    "displayName",
                    "kind",
                    "platform",
                    "osVersion",
                    "appVersion",
                    "online",
                    "lastActiveAt",
                    "claimedAt",
                    "current",
                    "hostDeviceId",
                    "hostBound"
                )
            ) {
                failInvalidResponse()
            }
            val deviceId = readString(device, "deviceId")
            val displayName = readString(device, "displayName")
            val kind = readString(device, "kind")
            val platform = readString(device, "platform")
            val osVersion = readNullableString(device, "osVersion")
            val appVersion = readString(device, "appVersion")
            val lastActiveAt = readNullableString(device, "lastActiveAt")
            val claimedAt = readString(device, "claimedAt")
            val hostDeviceId = readNullableString(device, "hostDeviceId")
            val hostBound = readBoolean(device, "hostBound")
            // && binds tighter than ||, so each nullable field is checked only when present. The
            // last line rejects hostBound true without a hostDeviceId.
            if (!DEVICE_ID_PATTERN.matches(deviceId) ||
                !displayName.isValidText(64) ||
                !FORM_FACTORS_WITH_UNKNOWN.contains(kind) ||
                !PLATFORMS.contains(platform) ||
                osVersion != null && !osVersion.isValidText(32) ||
                !appVersion.isValidText(32) ||
                lastActiveAt != null && !lastActiveAt.isIsoTimestamp() ||
                !claimedAt.isIsoTimestamp() ||
                hostDeviceId != null && !DEVICE_ID_PATTERN.matches(hostDeviceId) ||
                hostDeviceId == null && hostBound
            ) {
                failInvalidResponse()
            }
            LoginDeviceView(
                deviceId = deviceId,
                displayName = displayName,
                kind = kind,
                platform = platform,
                osVersion = osVersion,
                appVersion = appVersion,
                online = readBoolean(device, "online"),
                lastActiveAt = lastActiveAt,
                claimedAt = claimedAt,
                current = readBoolean(device, "current"),
                hostDeviceId = hostDeviceId,
                hostBound = hostBound
            )
        }
        // Device ids and host ids share one set. A device may name itself as host, but a host id
        // may not repeat another listed id or be shared by two devices. With A, then B hosted by
        // H, then C hosted by H, adding H a second time fails. A later device whose id equals an
        // earlier host id also fails.
        val seenIds = LinkedHashSet<String>()
        for (device in parsedDevices) {
            if (!seenIds.add(device.deviceId)) {
                failInvalidResponse()
            }
            val hostDeviceId = device.hostDeviceId
            if (hostDeviceId != null && hostDeviceId != device.deviceId && !seenIds.add(hostDeviceId)) {
                failInvalidResponse()
            }
        }
        // Exactly one device must be marked current, and it must be currentDeviceId; an empty list
        // gives zero and fails.
        val currentDevices = parsedDevices.filter { it.current }
        if (currentDevices.size != 1 || currentDevices.single().deviceId != currentDeviceId) {
            failInvalidResponse()
        }
        return LoginDevicesResponse(
            accountId = accountId,
            generatedAt = generatedAt,
            currentDeviceId = currentDeviceId,
            verifiedUntil = verifiedUntil,
            devices = parsedDevices
        )
    }

    internal fun failInvalidResponse(): Nothing {
        failProtocol("invalid-login-devices-response")
    }

    /**
     * A missing key, null or a number all throw; only a JSON string is accepted.
     */
    internal fun readString(data: JsonObject, name: String): String =
        (data[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull ?: failInvalidResponse()

    /**
     * The key must exist; an explicit JSON null returns null, and any non-string value throws.
     */
    private fun readNullableString(data: JsonObject, name: String): String? {
        val value = data[name] ?: failInvalidResponse()
        if (value is JsonNull) {
            return null
        }
        return (value as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull ?: failInvalidResponse()
    }

    /**
     * Quoted numbers and nulls throw, as does anything intOrNull cannot read as an Int.
     */
    internal fun readInt(data: JsonObject, name: String): Int =
        (data[name] as? JsonPrimitive)?.takeUnless { it is JsonNull || it.isString }?.intOrNull
            ?: failInvalidResponse()

    /**
     * A quoted "true" throws, since only unquoted booleans are accepted.
     */
    private fun readBoolean(data: JsonObject, name: String): Boolean =
        (data[name] as? JsonPrimitive)?.takeUnless { it is JsonNull || it.isString }?.booleanOrNull
            ?: failInvalidResponse()

    /**
     * Length counts UTF-16 units. " Phone" fails the trim check, and "Phone\n" fails the character
     * check, which bars control characters, DEL and the line and paragraph separators.
     */
    internal fun String.isValidText(maxLength: Int): Boolean =
        isNotEmpty() && length <= maxLength && trim() == this && all { it.code >= 0x20 && it.code != 0x7f && it.code != 0x2028 && it.code != 0x2029 }

    /**
     * Accepts only strings that parse as an Instant and are reproduced exactly by
     * CryptoCodec.formatInstant, so a parsable but differently written timestamp is rejected.
     */
    internal fun String.isIsoTimestamp(): Boolean {
        val parsed = runCatching { Instant.parse(this) }.getOrNull() ?: return false
        return CryptoCodec.formatInstant(parsed) == this
    }
}

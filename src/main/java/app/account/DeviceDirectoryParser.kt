/*
 * Turns a raw JSON device directory into an AccountDeviceDirectory in two passes:
 * parseDeviceDirectory checks the shape, requiring each object's keys to equal a fixed set and
 * each field to have the right JSON type, and validateDirectory then checks the values against
 * patterns, allowed sets and timestamp order. Any failure throws InvalidAccountDataException
 * through fail with an error code, so a caller gets either a fully checked directory or an
 * exception, never a partial one. resolvePresenceStatus later reads a parsed presence against
 * ServerClock.now(). The public patterns, key sets and wrappers let other code apply the same
 * checks.
 */
package app.account

import app.network.ServerClock
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

object DeviceDirectoryParser {

    /**
     * Only parseToJsonElement is called on this instance; extra keys are rejected by the exact
     * key-set comparison in requireKeys.
     */
    private val strictJson = Json { ignoreUnknownKeys = false }
    /**
     * Matches the prefix account_ followed by 8 to 80 letters, digits, underscores or hyphens, so
     * account_ plus seven characters fails; deviceIdPattern applies the same rule after device_.
     */
    val accountIdPattern = Regex("^account_[A-Za-z0-9_-]{8,80}$")
    private val deviceIdPattern = Regex("^device_[A-Za-z0-9_-]{8,80}$")
    /**
     * Requires 24 to 128 URL-safe characters with no padding, and is exposed as NONCE.
     */
    val tokenPattern = Regex("^[A-Za-z0-9_-]{24,128}$")
    /**
     * Requires exactly 43 characters from the same URL-safe alphabet, with no padding allowed.
     */
    private val keyFingerprintPattern = Regex("^[A-Za-z0-9_-]{43}$")
    /**
     * Accepts the standard alphabet with at most two trailing '=' signs; it checks characters
     * rather than length, and validateDirectory caps the length separately at 512.
     */
    private val base64Pattern =
        Regex("^[A-Za-z0-9+/]+={0,2}$")
    /**
     * Allows lowercase letters, digits and hyphens, 1 to 64 long, and is exposed as
     * DIAGNOSTIC_CODE.
     */
    val slugPattern = Regex("^[a-z0-9-]{1,64}$")
    /**
     * Requires exactly three fractional digits and a Z suffix, so a timestamp with whole seconds
     * only, or with an offset, is rejected before Instant.parse is tried.
     */
    private val isoTimestampPattern =
        Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$")
    /**
     * The raw platform string is compared against these values, so case matters and Windows fails.
     */
    private val platforms = setOf(
        "windows",
        "macos",
        "linux",
        "unknown",
        "android",
        "ios",
        "harmonyos",
    )
    private val deviceRoles = setOf("controller", "host")

    /**
     * Each key set here must equal an object's keys exactly through requireKeys, so a payload that
     * adds or drops a field fails with the given error code, and adding a field means updating its
     * set.
     */
    val statusResponseKeys = setOf(
        "schemaVersion",
        "mode",
        "status",
        "account",
        "refreshedAt",
        "diagnosticCode",
    )
    val accountKeys = setOf("accountId", "displayName")
    private val directoryKeys = setOf(
        "schemaVersion",
        "accountId",
        "revision",
        "generatedAt",
        "devices",
    )
    private val deviceKeys = setOf(
        "deviceId",
        "displayName",
        "platform",
        "appVersion",
        "roles",
        "publicKeyAlgorithm",
        "publicKeySpkiBase64",
        "publicKeyFingerprintSha256",
        "claimedAt",
        "updatedAt",
        "revokedAt",
        "presence",
    )
    private val presenceKeys = setOf("status", "observedAt", "expiresAt")

    private val challengeKeys = setOf(
        "payload",
        "identity",
        "signatureAlgorithm",
        "signatureBase64",
    )
    private val challengePayloadKeys = setOf(
        "schemaVersion",
        "service",
        "accountId",
        "deviceId",
        "challengeNonce",
        "issuedAt",
        "expiresAt",
    )
    private val identityKeys = setOf(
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
    )

    // Accepts 1..maxLength characters without ASCII control characters.
    fun String.isSafeText(maxLength: Int): Boolean {
        // With a limit of 64, a 65-character name fails here; a tab or newline fails in the
        // control check below, while non-ASCII letters pass.
        if (isEmpty() || length > maxLength) {
            return false
        }
        return none { char -> char < ' ' || char == '\u007f' }
    }

    /**
     * While the entries are built, only the shape is checked: required fields must be JSON strings
     * and every object must have exactly its key set. Value rules wait for validateDirectory.
     */
    fun parseDeviceDirectory(raw: String): AccountDeviceDirectory {
        val root = parseObject(raw, "invalid-device-directory", directoryKeys)
        // A missing or non-array devices value fails, but an empty array passes both here and in
        // validation.
        val devices = root["devices"] as? JsonArray
            ?: fail("invalid-device-directory")
        val directory = AccountDeviceDirectory(
            schemaVersion = (root["schemaVersion"] as? JsonPrimitive)
                ?.intOrNull ?: fail("invalid-device-directory"),
            accountId = root.getRequiredString("accountId", "invalid-device-directory"),
            revision = (root["revision"] as? JsonPrimitive)
                ?.longOrNull ?: fail("invalid-device-directory"),
            generatedAt = root.getRequiredString("generatedAt", "invalid-device-directory"),
            devices = devices.map { element ->
                val device = element.requireKeys(deviceKeys, "invalid-device-directory")
                // Each role must be a primitive, and contentOrNull turns JSON null into a failure;
                // numbers become their text and are then rejected by the role-set check.
                val deviceRoleArray = device["roles"] as? JsonArray
                    ?: fail("invalid-device-directory")
                // Presence is required and must be an object with exactly status, observedAt and
                // expiresAt; expiresAt may be null but must be present.
                val presence = device["presence"]
                    .requireKeys(presenceKeys, "invalid-device-directory")
                // The presence status text must equal the value of an entry in
                // AccountSelection.all or parsing fails, and the revokedAt key must be present
                // even when null.
                AccountDeviceDirectoryEntry(
                    deviceId = device.getRequiredString("deviceId", "invalid-device-directory"),
                    displayName = device.getRequiredString("displayName", "invalid-device-directory"),
                    platform = device.getRequiredString("platform", "invalid-device-directory"),
                    appVersion = device.getRequiredString("appVersion", "invalid-device-directory"),
                    roles = deviceRoleArray.map { role ->
                        (role as? JsonPrimitive)?.contentOrNull ?: fail("invalid-device-directory")
                    },
                    publicKeyAlgorithm = device.getRequiredString("publicKeyAlgorithm", "invalid-device-directory"),
                    publicKeySpkiBase64 = device.getRequiredString("publicKeySpkiBase64", "invalid-device-directory"),
                    publicKeyFingerprintSha256 =
                        device.getRequiredString("publicKeyFingerprintSha256", "invalid-device-directory"),
                    claimedAt = device.getRequiredString("claimedAt", "invalid-device-directory"),
                    updatedAt = device.getRequiredString("updatedAt", "invalid-device-directory"),
                    revokedAt = device.getNullableString("revokedAt", "invalid-device-directory"),
                    presence = AccountDevicePresence(
                        status = AccountSelection.all
                            .firstOrNull { selection ->
                                selection.value ==
                                    presence.getRequiredString("status", "invalid-device-directory")
                            } ?: fail("invalid-device-directory"),
                        observedAt = presence.getRequiredString("observedAt", "invalid-device-directory"),
                        expiresAt = presence.getNullableString("expiresAt", "invalid-device-directory"),
                    ),
                )
            },
        )

        // Validation runs on the built object, so any rejected value discards the whole directory
        // instead of dropping a single device.
        validateDirectory(directory)
        return directory
    }

    /**
     * Only ONLINE is re-judged: any other status is returned as is, while ONLINE stays ONLINE only
     * if expiresAt parses and lies after ServerClock.now(). A missing, malformed or passed expiry
     * gives UNKNOWN.
     */
    fun resolvePresenceStatus(presence: AccountDevicePresence): AccountSelection {
        val now = ServerClock.now()
        return if (presence.status != AccountSelection.ONLINE) {
            presence.status
        } else {
            // For example, ONLINE with an expiresAt one second before now parses, fails takeIf and
            // falls through to UNKNOWN.
            presence.expiresAt
                ?.let(::parseInstant)
                ?.takeIf { expiresAt -> expiresAt > now }
                ?.let { AccountSelection.ONLINE }
                ?: AccountSelection.UNKNOWN
        }
    }

    /**
     * Takes a nullable element, so a missing key, JSON null or non-object all fail with the same
     * code; the key set must match exactly, so an extra key fails just like a missing one.
     */
    private fun JsonElement?.requireKeys(
        keys: Set<String>,
        errorCode: String,
    ): JsonObject {
        val objectValue = this as? JsonObject ?: fail(errorCode)
        if (objectValue.keys != keys) {
            fail(errorCode)
        }
        return objectValue
    }

    /**
     * Returning Nothing lets fail stand on the right of ?: inside expressions.
     */
    fun fail(errorCode: String): Nothing = throw InvalidAccountDataException(errorCode)

    /**
     * Tells a missing key, which fails, apart from an explicit JSON null, which returns null.
     */
    private fun JsonObject.getNullableString(
        key: String,
        errorCode: String,
    ): String? {
        val value = this[key] ?: fail(errorCode)
        if (value is JsonNull) {
            return null
        }
        // A number or boolean primitive is not a string, so it fails rather than being read as
        // text.
        val primitive = (value as? JsonPrimitive)?.takeIf { it.isString }
        return primitive?.contentOrNull ?: fail(errorCode)
    }

    /**
     * Returns null instead of throwing, so each caller decides whether an unparsable time is an
     * error; the regex runs first, and Instant.parse still rejects values such as month 13.
     */
    fun parseInstant(value: String): Instant? {
        if (!isoTimestampPattern.matches(value)) {
            return null
        }
        return runCatching { Instant.parse(value) }.getOrNull()
    }

    /**
     * A missing key, JSON null, number, boolean, array or object all fail; only a JSON string
     * returns its content.
     */
    private fun JsonObject.getRequiredString(key: String, errorCode: String): String {
        val primitive = (this[key] as? JsonPrimitive)?.takeIf { it.isString }
        return primitive?.contentOrNull ?: fail(errorCode)
    }

    fun parseObject(
        raw: String,
        errorCode: String,
        keys: Set<String>,
    ): JsonObject {
        // Malformed JSON is reported with the caller's error code, and the parser exception is
        // discarded.
        val parsed = runCatching { strictJson.parseToJsonElement(raw) }
            .getOrElse { fail(errorCode) }
        return parsed.requireKeys(keys, errorCode)
    }

    /**
     * Entries are checked in list order and the first bad one throws; the duplicate-id check runs
     * only after every entry passes and carries its own error code.
     */
    private fun validateDirectory(directory: AccountDeviceDirectory) {
        val devices = directory.devices
        // Only schema version 1 is accepted, and more than 2,200 devices fails even when every
        // entry is valid.
        if (directory.schemaVersion != 1 ||
            !accountIdPattern.matches(directory.accountId) ||
            directory.revision < 0 ||
            parseInstant(directory.generatedAt) == null ||
            devices.size > 2_200
        ) {
            fail("invalid-device-directory")
        }
        devices.forEach { device ->
            val claimedAt = parseInstant(device.claimedAt)
            val updatedAt = parseInstant(device.updatedAt)
            // revokedAt is parsed only when present; a non-null value that fails to parse leaves
            // this null, which the condition below treats as invalid.
            val revokedAt = device.revokedAt?.let(::parseInstant)
            // Roles must hold one or two distinct values from deviceRoles, so host listed twice
            // fails the toSet size check. Equal timestamps pass: updatedAt or revokedAt equal to
            // claimedAt is accepted.
            if (!deviceIdPattern.matches(device.deviceId) ||
                !device.displayName.isSafeText(64) ||
                !device.appVersion.isSafeText(32) ||
                device.platform !in platforms ||
                device.roles.isEmpty() ||
                device.roles.size > 2 ||
                device.roles.toSet().size != device.roles.size ||
                device.roles.any { role -> role !in deviceRoles } ||
                device.publicKeyAlgorithm != "ed25519" ||
                device.publicKeySpkiBase64.length > 512 ||
                !base64Pattern.matches(device.publicKeySpkiBase64) ||
                !keyFingerprintPattern.matches(device.publicKeyFingerprintSha256) ||
                claimedAt == null ||
                updatedAt == null ||
                updatedAt < claimedAt ||
                device.revokedAt != null && (
                    revokedAt == null ||
                        revokedAt < claimedAt
                    )
            ) {
                fail("invalid-device-directory")
            }
            // observedAt must parse for every status, and the ONLINE expiry check below compares
            // against it.
            val presenceObservedAt = parseInstant(device.presence.observedAt)
                ?: fail("invalid-device-directory")
            // An ONLINE presence needs an expiry strictly after observedAt, so equal times fail;
            // any other status must carry a null expiresAt, matching resolvePresenceStatus, which
            // reads expiresAt only for ONLINE.
            if (device.presence.status == AccountSelection.ONLINE) {
                val presenceExpiresAt = device.presence.expiresAt?.let(::parseInstant)
                    ?: fail("invalid-device-directory")
                if (presenceExpiresAt <= presenceObservedAt) {
                    fail("invalid-device-directory")
                }
            } else {
                if (device.presence.expiresAt != null) {
                    fail("invalid-device-directory")
                }
            }
        }
        // Two entries that both use device_abcdefgh fail here with duplicate-directory-device
        // rather than invalid-device-directory.
        if (devices.map(AccountDeviceDirectoryEntry::deviceId).toSet().size != devices.size) {
            fail("duplicate-directory-device")
        }
    }

    // The names AccountServiceClient checks claims and snapshots with.
    val ACCOUNT_ID get() = accountIdPattern
    val DEVICE_ID get() = deviceIdPattern
    val BASE64 get() = base64Pattern
    val FINGERPRINT get() = keyFingerprintPattern
    val NONCE get() = tokenPattern
    val DIAGNOSTIC_CODE get() = slugPattern
    val PLATFORMS get() = platforms
    val ROLES get() = deviceRoles
    val SNAPSHOT_FIELDS get() = statusResponseKeys
    val ACCOUNT_FIELDS get() = accountKeys

    /**
     * These wrappers expose the private extension helpers with the same failure behaviour, so
     * other code throws the same InvalidAccountDataException codes.
     */
    fun isValidText(maxLength: Int, value: String): Boolean = value.isSafeText(maxLength)

    fun readString(value: JsonObject, key: String, errorCode: String): String = value.getRequiredString(key, errorCode)

    fun readOptionalString(value: JsonObject, key: String, errorCode: String): String? = value.getNullableString(key, errorCode)

    fun requireObject(value: JsonElement?, keys: Set<String>, errorCode: String): JsonObject = value.requireKeys(keys, errorCode)
}

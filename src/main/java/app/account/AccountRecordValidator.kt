/*
 * Turns JSON text into an AccountDirectoryCheckpoint and checks checkpoint and session-secret
 * records, rejecting bad input by throwing InvalidAccountDataException with a short error code.
 * parseCheckpoint reads the kotlinx.serialization JSON tree and requires exact key sets at the top
 * level and for each known device. It then builds the data objects and passes them to
 * validateCheckpoint for the content rules. validateSessionRecord and validateCheckpoint can also
 * be called directly on records that are already built. Every timestamp goes through parseInstant,
 * and the object holds no mutable state.
 */
package app.account

import java.time.Instant
import java.util.regex.Pattern
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal object AccountRecordValidator {
    private val jsonParser = Json { ignoreUnknownKeys = false }
    private val ACCOUNT_ID_PATTERN = Regex("^account_[A-Za-z0-9_-]{8,80}$")
    private val DEVICE_ID_PATTERN = Regex("^device_[A-Za-z0-9_-]{8,80}$")
    private val PROVIDER_ID_PATTERN = Regex("^[a-z][a-z0-9-]{1,63}$")
    private val SESSION_ID_PATTERN = Regex("^session_[A-Za-z0-9_-]{8,128}$")
    private val REFRESH_CREDENTIAL_PATTERN = Regex("^[A-Za-z0-9_-]{43}$")
    private val AUDIT_EVENT_ID_PATTERN = Pattern.compile(
        "^audit_[A-Za-z0-9_-]{8,80}$",
    )
    private val AUDIT_DIAGNOSTIC_CODE_PATTERN = Pattern.compile(
        "^[a-z0-9-]{1,64}$",
    )
    private val SESSION_RECORD_KEYS = setOf(
        "schemaVersion",
        "providerId",
        "accountId",
        "sessionId",
        "refreshCredential",
        "issuedAt",
        "refreshAfter",
        "expiresAt",
        "updatedAt",
    )
    private val AUDIT_EVENT_KEYS = setOf(
        "schemaVersion",
        "eventId",
        "occurredAt",
        "action",
        "outcome",
        "accountId",
        "deviceId",
        "directoryRevision",
        "diagnosticCode",
    )
    /**
     * Exact top-level key set for a checkpoint: parseObject rejects the text if any key is missing
     * or any extra key is present.
     */
    private val CHECKPOINT_KEYS = setOf(
        "schemaVersion",
        "accountId",
        "revision",
        "generatedAt",
        "presentDeviceIds",
        "knownDevices",
    )
    /**
     * Exact key set for each knownDevices entry, so revokedAt must appear even when it is null.
     */
    private val DEVICE_KEYS = setOf(
        "deviceId",
        "publicKeyFingerprintSha256",
        "revokedAt",
    )

    /** The first commit's other name of [parseCheckpoint] (the session store reads checkpoints with it). */
    fun decode(text: String): AccountDirectoryCheckpoint = parseCheckpoint(text)

    /**
     * Structural problems are caught here and content rules are checked afterwards by
     * validateCheckpoint. Every failure from either stage carries the same error code.
     */
    fun parseCheckpoint(text: String): AccountDirectoryCheckpoint {
        val obj = parseObject(
            text,
            "invalid-account-directory-checkpoint",
            CHECKPOINT_KEYS,
        )
        // The `as?` cast gives null for any non-array value, including JSON null, so such input
        // fails with the checkpoint code.
        val presentArray = obj["presentDeviceIds"] as? JsonArray
            ?: fail("invalid-account-directory-checkpoint")
        val knownArray = obj["knownDevices"] as? JsonArray
            ?: fail("invalid-account-directory-checkpoint")
        // revision is read with longOrNull on the primitive's content, so a non-integer such as
        // 1.5 or a value beyond Long's range fails.
        val checkpoint = AccountDirectoryCheckpoint(
            schemaVersion = obj.requireSchemaVersion(
                "invalid-account-directory-checkpoint",
            ),
            accountId = obj.requireString(
                "accountId",
                "invalid-account-directory-checkpoint",
            ),
            revision = obj["revision"]
                ?.jsonPrimitive
                ?.longOrNull
                ?: fail("invalid-account-directory-checkpoint"),
            generatedAt = obj.requireString(
                "generatedAt",
                "invalid-account-directory-checkpoint",
            ),
            presentDeviceIds = presentArray.map { element ->
                (element as? JsonPrimitive)?.contentOrNull ?: fail("invalid-account-directory-checkpoint")
            },
            knownDevices = knownArray.map { element ->
                val deviceObject = element as? JsonObject
                    ?: fail("invalid-account-directory-checkpoint")
                // A set comparison makes missing keys and extra keys fail alike; for example, an
                // entry that omits revokedAt is rejected.
                if (deviceObject.keys != DEVICE_KEYS) {
                    fail("invalid-account-directory-checkpoint")
                }
                AccountDirectoryDeviceCheckpoint(
                    deviceId = deviceObject.requireString(
                        "deviceId",
                        "invalid-account-directory-checkpoint",
                    ),
                    publicKeyFingerprintSha256 = deviceObject.requireString(
                        "publicKeyFingerprintSha256",
                        "invalid-account-directory-checkpoint",
                    ),
                    // The key must be present; an explicit null means "not revoked".
                    revokedAt = when (val revoked = deviceObject["revokedAt"]) {
                        null -> fail("invalid-account-directory-checkpoint")
                        is JsonNull -> null
                        else -> (revoked as? JsonPrimitive)?.contentOrNull
                            ?: fail("invalid-account-directory-checkpoint")
                    },
                )
            },
        )
        // The parsed checkpoint is returned only after the content checks pass; otherwise the
        // exception propagates to the caller.
        validateCheckpoint(checkpoint)
        return checkpoint
    }

    /**
     * Shared entry for top-level parsing: malformed JSON, a non-object root and a wrong key set
     * all end in fail with the caller's errorCode.
     */
    private fun parseObject(
        text: String,
        errorCode: String,
        keys: Set<String>,
    ): JsonObject {
        // runCatching turns parse exceptions from malformed text into the caller's error code
        // instead of letting them propagate.
        val root = runCatching { jsonParser.parseToJsonElement(text) }
            .getOrElse { fail(errorCode) } as? JsonObject ?: fail(errorCode)
        if (root.keys != keys) fail(errorCode)
        return root
    }

    /**
     * contentOrNull is null for JSON null, and the `as?` cast is null for a missing key or a
     * non-primitive value. A number or boolean passes as its text content.
     */
    private fun JsonObject.requireString(
        key: String,
        errorCode: String,
    ): String = (get(key) as? JsonPrimitive)?.contentOrNull ?: fail(errorCode)

    /**
     * The range check runs before toInt. Without it, 4294967297 would truncate to 1 and pass the
     * later schemaVersion == 1 check.
     */
    private fun JsonObject.requireSchemaVersion(errorCode: String): Int =
        get("schemaVersion")
            ?.jsonPrimitive
            ?.longOrNull
            ?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }
            ?.toInt()
            ?: fail(errorCode)

    /**
     * Format faults throw invalid-account-session-secret, while timestamps that parse but are in
     * the wrong order throw invalid-account-session-lifetime. The credential must be 24 to 16384
     * characters with no control character below 0x20 and no DEL.
     */
    fun validateSessionRecord(record: AccountSessionSecretRecord) {
        val credential = record.refreshCredential
        if (record.schemaVersion != 1 ||
            !PROVIDER_ID_PATTERN.matches(record.providerId) ||
            !ACCOUNT_ID_PATTERN.matches(record.accountId) ||
            !SESSION_ID_PATTERN.matches(record.sessionId) ||
            credential.length !in 24..16_384 ||
            credential.any { it.code < 0x20 || it.code == 0x7f }
        ) {
            fail("invalid-account-session-secret")
        }
        val issuedAt = parseInstant(record.issuedAt) ?: fail("invalid-account-session-secret")
        val expiresAt = parseInstant(record.expiresAt) ?: fail("invalid-account-session-secret")
        val updatedAt = parseInstant(record.updatedAt) ?: fail("invalid-account-session-secret")
        // refreshAfter is optional, but when it is present it must parse like the other
        // timestamps.
        val refreshAfter = record.refreshAfter?.let { parseInstant(it) ?: fail("invalid-account-session-secret") }
        // The required order is issuedAt < expiresAt, issuedAt <= updatedAt <= expiresAt, and
        // issuedAt <= refreshAfter < expiresAt. For example, with issue at 10:00 and expiry at
        // 11:00, a refreshAfter of 11:00 fails while an updatedAt of 11:00 passes.
        if (
            expiresAt <= issuedAt ||
            updatedAt < issuedAt ||
            updatedAt > expiresAt ||
            refreshAfter != null && (refreshAfter < issuedAt || refreshAfter >= expiresAt)
        ) {
            fail("invalid-account-session-lifetime")
        }
    }

    /**
     * Public so that checkpoints built in code can be checked too; parseCheckpoint also relies on
     * it.
     */
    fun validateCheckpoint(checkpoint: AccountDirectoryCheckpoint) {
        val present = checkpoint.presentDeviceIds
        val known = checkpoint.knownDevices
        // Collapsing known ids into a set lets a size comparison with the list detect duplicate
        // device ids.
        val knownIds = known.map { it.deviceId }.toSet()
        // Each list holds at most 2200 entries, present ids must be unique and must each name a
        // known device, ids must match the device pattern, and every fingerprint must be exactly
        // 43 characters from A–Z, a–z, 0–9, underscore or hyphen.
        if (
            checkpoint.schemaVersion != 1 ||
            !ACCOUNT_ID_PATTERN.matches(checkpoint.accountId) ||
            checkpoint.revision < 0 ||
            parseInstant(checkpoint.generatedAt) == null ||
            present.size > 2200 ||
            known.size > 2200 ||
            present.distinct().size != present.size ||
            knownIds.size != known.size ||
            present.any { it !in knownIds || !DEVICE_ID_PATTERN.matches(it) } ||
            known.any { device ->
                !DEVICE_ID_PATTERN.matches(device.deviceId) ||
                    !REFRESH_CREDENTIAL_PATTERN.matches(
                        device.publicKeyFingerprintSha256,
                    ) ||
                    device.revokedAt != null && parseInstant(device.revokedAt) == null
            }
        ) {
            fail("invalid-account-directory-checkpoint")
        }
    }

    // Accepts only timestamps that are already in their canonical formatted form.
    private fun parseInstant(value: String): Instant? = runCatching {
        // Text that Instant.parse rejects becomes null. Parsed text is formatted back with
        // CryptoCodec.formatInstant and must match the input exactly, otherwise the result is
        // null.
        Instant.parse(value)
    }.getOrNull()?.takeIf { CryptoCodec.formatInstant(it) == value }

    /**
     * Returning Nothing lets fail be the right side of `?:` and a branch of `when` in any
     * expression.
     */
    private fun fail(errorCode: String): Nothing =
        throw InvalidAccountDataException(errorCode)

}

/*
 * Keeps one account's reminder state (identity, preferences, items, active host ids, push token)
 * as a JSON payload sealed by a ReminderRecordSealer and stored as a Base64 JSON envelope in a
 * key-value persistence. Every public suspend method takes the mutex and then moves to the IO
 * dispatcher. Most of them read through resolvedPayload, which decrypts the record and applies
 * ReminderPreferencePolicy, and all writes go through savePayload. savePayload seals the payload
 * and commits the record and an optional origin marker together. All keys are scoped by an account
 * id that must match ACCOUNT_ID, or the call throws.
 */
package com.obdavan.remote.controller.reminder

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.Base64
import kotlin.text.Charsets.UTF_8

/**
 * The json instance ignores unknown keys, so payloads with extra fields still decode, and it omits
 * fields left at their default values.
 */
class ReminderInboxStore internal constructor(
    private val persistence: ReminderStorePersistence,
    private val sealer: ReminderRecordSealer,
    private val json: Json = Json {
        encodeDefaults = false
        ignoreUnknownKeys = true
    },
) {
    // Held across each whole read-modify-write cycle, so two concurrent saves for an account
    // cannot overwrite each other's changes.
    private val mutex = Mutex()

    constructor(
        context: Context,
        json: Json = Json {
            encodeDefaults = false
            ignoreUnknownKeys = true
        },
    ) : this(
        persistence = context.applicationContext.sharedPreferencesPersistence(),
        sealer = AndroidKeystoreReminderSealer,
        json = json,
    )

    // Generation and save happen under one lock, so later calls return the same identity. If the
    // save fails, check throws and no identity is returned.
    suspend fun identity(accountId: String): ReminderEncryptionIdentityV1 = mutex.withLock {
        withContext(Dispatchers.IO) {
            val payload = resolvedPayload(accountId)
            payload.identity ?: ReminderCrypto.generateIdentity().also { identity ->
                savePayload(accountId, payload.copy(identity = identity))
            }
        }
    }

    // Cleans values on read without writing anything back: an invalid push token becomes null,
    // items are cut to the first MAX_ITEMS, and host ids that fail HOST_DEVICE_ID are dropped.
    suspend fun load(accountId: String): ReminderStoreSnapshot = mutex.withLock {
        withContext(Dispatchers.IO) {
            val payload = resolvedPayload(accountId)
            val pushToken = payload.pushToken?.takeIf { it.validPushToken() }
            ReminderStoreSnapshot(
                identity = payload.identity,
                preferences = payload.preferences.normalized(),
                items = payload.items.take(MAX_ITEMS),
                activeHostIds = payload.activeHostIds.filterTo(mutableSetOf()) { it.matches(HOST_DEVICE_ID) },
                pushToken = pushToken,
            )
        }
    }

    suspend fun saveActiveHosts(accountId: String, deviceIds: Set<String>) = mutex.withLock {
        withContext(Dispatchers.IO) {
            // The set replaces the stored list as a whole. For example, "device_abc" fails because
            // HOST_DEVICE_ID needs 8 to 80 characters after the prefix.
            require(deviceIds.size <= 2200 && deviceIds.all { it.matches(HOST_DEVICE_ID) }) {
                "reminder-active-hosts-invalid"
            }
            val payload = resolvedPayload(accountId)
            savePayload(
                accountId,
                payload.copy(activeHostIds = deviceIds.toList()),
            )
        }
    }

    suspend fun clearItems(accountId: String) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val payload = resolvedPayload(accountId)
            // Skips the reseal and commit when there is nothing to clear.
            if (payload.items.isNotEmpty()) {
                savePayload(accountId, payload.copy(items = emptyList()))
            }
        }
    }

    suspend fun saveExplicitChoice(accountId: String, preferences: MobileReminderPreferences) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val normalizedPreferences = preferences.normalized()
            // Reads the raw stored payload and skips policy resolution, because the explicit
            // choice overrides it. With no record, it starts from a default payload.
            val currentPayload = loadStoredPayload(accountId) ?: ReminderStorePayload()
            val nextPayload = currentPayload.copy(preferences = normalizedPreferences)

            val origin = when {
                normalizedPreferences.receiveReminders -> ReminderPreferenceOrigin.EXPLICIT_ON
                else -> ReminderPreferenceOrigin.EXPLICIT_OFF
            }

            // Writes the record and the EXPLICIT_ON or EXPLICIT_OFF marker in one commit.
            savePayload(accountId, nextPayload, origin = origin)
        }
    }

    suspend fun savePushToken(accountId: String, token: String?) = mutex.withLock {
        withContext(Dispatchers.IO) {
            // A null token clears the stored token.
            require(token == null || token.validPushToken()) { "reminder-push-token-invalid" }
            val payload = resolvedPayload(accountId)
            savePayload(accountId, payload.copy(pushToken = token))
        }
    }

    // Returns null only when no record exists. It throws on malformed JSON, a schema version other
    // than 1, an algorithm mismatch, bad Base64, or a failure inside sealer.open.
    private fun loadStoredPayload(accountId: String): ReminderStorePayload? {
        val raw = persistence.read(scopedRecordKey(accountId)) ?: return null
        val envelope = json.decodeFromString<ReminderStoreEnvelope>(raw)
        require(envelope.schemaVersion == 1 && envelope.algorithm == RECORD_ALGORITHM) {
            "reminder-store-envelope-invalid"
        }
        val decrypted = sealer.open(
            accountId,
            SealedReminderRecord(
                iv = Base64.getDecoder().decode(envelope.ivBase64),
                ciphertext = Base64.getDecoder().decode(envelope.ciphertextBase64),
            ),
        )
        return json.decodeFromString<ReminderStorePayload>(String(decrypted, UTF_8))
    }

    private fun resolvedPayload(accountId: String): ReminderStorePayload {
        val storedPayload = loadStoredPayload(accountId)
        val resolved = ReminderPreferencePolicy.resolve(
            choice = storedPayload?.let {
                StoredReminderChoice(
                    preferences = it.preferences,
                    encryptionIdentityPresent = it.identity != null,
                )
            },
            marker = ReminderOriginMarkerCodec.decode(persistence.read(scopedOriginKey(accountId))),
        )
        val payload = storedPayload ?: ReminderStorePayload()
        // When the policy asks for no migration, the resolved preferences are returned without
        // being written.
        resolved.migrateWith ?: return payload.copy(preferences = resolved.preferences)
        val migratedPayload = payload.copy(preferences = resolved.preferences)
        // runCatching swallows any failure from the migration write, so a read still succeeds and
        // the stored payload is returned unchanged.
        return if (runCatching { savePayload(accountId, migratedPayload, origin = resolved.migrateWith) }.isSuccess) {
            migratedPayload
        } else {
            // Do not consume the missing marker unless the preference migration persisted atomically.
            payload
        }
    }

    private fun savePayload(
        accountId: String,
        payload: ReminderStorePayload,
        origin: ReminderPreferenceOrigin? = null,
    ) {
        // The payload is serialized to UTF-8 bytes, sealed for the account, and its iv and
        // ciphertext are Base64-encoded into the envelope that loadStoredPayload later checks.
        val plaintext = json.encodeToString(payload).toByteArray(UTF_8)
        val sealed = sealer.seal(accountId, plaintext)
        val envelope = ReminderStoreEnvelope(
            ivBase64 = Base64.getEncoder().encodeToString(sealed.iv),
            ciphertextBase64 = Base64.getEncoder().encodeToString(sealed.ciphertext),
        )
        val values = buildMap {
            put(scopedRecordKey(accountId), json.encodeToString(envelope))
            // The origin marker is added only when one is given, and it goes into the same map as
            // the record so both land in a single commit.
            origin?.let { put(scopedOriginKey(accountId), ReminderOriginMarkerCodec.encode(it)) }
        }
        // A false result from commit becomes an IllegalStateException, so callers never treat an
        // unsaved payload as stored.
        check(persistence.commit(values)) { "reminder-store-persist-failed" }
    }

    companion object {
        const val PREFERENCES_NAME = "codow-reminder-inbox-v2"
        const val MAX_ITEMS = 100
        const val RECORD_ALGORITHM = "android-keystore-aes-256-gcm"
        private const val RECORD_KEY_PREFIX = "encrypted-inbox.v2"
        private const val KEY_ALIAS_PREFIX = "codow.controller.reminder.inbox.v2"
        private const val ORIGIN_KEY_PREFIX = "preference-origin.v1"
        /**
         * An account id needs 8 to 80 letters, digits, underscores or hyphens after the "account_"
         * prefix.
         */
        private val ACCOUNT_ID = Regex("^account_[A-Za-z0-9_-]{8,80}$")
        private val HOST_DEVICE_ID = Regex("^device_[A-Za-z0-9_-]{8,80}$")

        // Accepts 32..4096 characters with no control characters, spaces or DEL.
        private fun String.validPushToken(): Boolean =
            length in 32..4096 && none { it.code <= 0x20 || it.code == 0x7f }

        private fun Context.sharedPreferencesPersistence(): ReminderStorePersistence {
            val preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            return object : ReminderStorePersistence {
                // Every value goes through one editor, and commit writes them synchronously as a
                // single batch, returning whether the write succeeded.
                override fun commit(values: Map<String, String>): Boolean {
                    val editor = preferences.edit()
                    values.forEach { (key, value) -> editor.putString(key, value) }
                    return editor.commit()
                }

                override fun read(key: String): String? = preferences.getString(key, null)
            }
        }

        /**
         * Each key is a prefix plus the account id. For example, "account_12345678" yields record
         * key "encrypted-inbox.v2.account_12345678". An invalid id throws before any read or
         * write.
         */
        internal fun scopedKeyAlias(accountId: String): String =
            "$KEY_ALIAS_PREFIX.${requireAccountId(accountId)}"

        internal fun scopedOriginKey(accountId: String): String =
            "$ORIGIN_KEY_PREFIX.${requireAccountId(accountId)}"

        internal fun scopedRecordKey(accountId: String): String =
            "$RECORD_KEY_PREFIX.${requireAccountId(accountId)}"

        private fun requireAccountId(value: String): String {
            require(ACCOUNT_ID.matches(value)) { "reminder-store-account-invalid" }
            return value
        }
    }

}

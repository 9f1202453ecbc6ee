package app.accountidentity

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.account.AccountDirectoryCheckpoint
import app.account.AccountRecordValidator
import app.account.AccountSessionSecretRecord
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Keeps the account session and the directory checkpoint as AES-GCM envelopes in private shared
 * preferences, under a 256-bit key held in the Android Keystore (the same scheme as the device
 * identity in IdentityManager). An envelope is the Base64 IV and ciphertext joined by '.'.
 */
class SecureAccountSessionStore(context: Context) {
    val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Keeps one read or write of this store's envelopes at a time. Per instance: a lock shared by all would stay held
     * by a caller whose dispatcher no longer runs (a closed screen's main thread), and every later caller would wait.
     */
    private val mutex = Mutex()

    suspend fun readSessionAsync(): AccountSessionSecretRecord? = readSession()

    /** The stored session (see [loadSession]), read under the store's lock on the IO dispatcher. */
    suspend fun readSession(): AccountSessionSecretRecord? = mutex.withLock { withContext(Dispatchers.IO) { loadSession() } }

    /** Validates and stores the session, then reads it back; a stored copy that differs throws. */
    suspend fun saveSessionAsync(session: AccountSessionSecretRecord) = mutex.withLock {
        withContext(Dispatchers.IO) {
            AccountRecordValidator.validateSessionRecord(session)
            val json = buildJsonObject {
                put("schemaVersion", session.schemaVersion)
                put("providerId", session.providerId)
                put("accountId", session.accountId)
                put("sessionId", session.sessionId)
                put("refreshCredential", session.refreshCredential)
                put("issuedAt", session.issuedAt)
                put("refreshAfter", session.refreshAfter?.let { JsonPrimitive(it) } ?: JsonNull)
                put("expiresAt", session.expiresAt)
                put("updatedAt", session.updatedAt)
            }
            encryptAndStore(SESSION_KEY, json.toString().toByteArray(Charsets.UTF_8))
            if (loadSession() != session) throw IllegalStateException("Account session persistence verification failed")
        }
    }

    /** Removes the session envelope; a removal that was not written, or a key still present, throws. */
    suspend fun clearAccountSession() = mutex.withLock {
        withContext(Dispatchers.IO) { remove(SESSION_KEY, "Unable to clear ARC account session", "Account session clear verification failed") }
    }

    /** The stored directory checkpoint, validated; null when none is stored. */
    suspend fun readCheckpoint(): AccountDirectoryCheckpoint? = mutex.withLock {
        withContext(Dispatchers.IO) { readRaw(CHECKPOINT_KEY)?.let { AccountRecordValidator.decode(String(it, Charsets.UTF_8)) } }
    }

    /** Validates and stores the directory checkpoint, then reads it back; a stored copy that differs throws. */
    suspend fun saveCheckpoint(checkpoint: AccountDirectoryCheckpoint) = mutex.withLock {
        withContext(Dispatchers.IO) {
            AccountRecordValidator.validateCheckpoint(checkpoint)
            val json = buildJsonObject {
                put("schemaVersion", checkpoint.schemaVersion)
                put("accountId", checkpoint.accountId)
                put("revision", checkpoint.revision)
                put("generatedAt", checkpoint.generatedAt)
                put("presentDeviceIds", JsonArray(checkpoint.presentDeviceIds.map { JsonPrimitive(it) }))
                put("knownDevices", JsonArray(checkpoint.knownDevices.map { device ->
                    buildJsonObject {
                        put("deviceId", device.deviceId)
                        put("publicKeyFingerprintSha256", device.publicKeyFingerprintSha256)
                        put("revokedAt", device.revokedAt?.let { JsonPrimitive(it) } ?: JsonNull)
                    }
                }))
            }
            encryptAndStore(CHECKPOINT_KEY, json.toString().toByteArray(Charsets.UTF_8))
            val stored = readRaw(CHECKPOINT_KEY)?.let { AccountRecordValidator.decode(String(it, Charsets.UTF_8)) }
            if (stored != checkpoint) throw IllegalStateException("Account directory checkpoint persistence verification failed")
        }
    }

    /** Removes the directory checkpoint envelope, checked like [clearAccountSession]. */
    suspend fun clearCheckpoint() = mutex.withLock {
        withContext(Dispatchers.IO) {
            remove(CHECKPOINT_KEY, "Unable to clear ARC account directory checkpoint", "Account directory checkpoint clear verification failed")
        }
    }

    private fun remove(key: String, notWritten: String, stillPresent: String) {
        if (!preferences.edit().remove(key).commit()) throw IllegalStateException(notWritten)
        if (preferences.getString(key, null) != null) throw IllegalStateException(stillPresent)
    }

    /** The stored session, validated; null when none is stored. */
    fun loadSession(): AccountSessionSecretRecord? {
        val bytes = readRaw(SESSION_KEY) ?: return null
        val json = Json.parseToJsonElement(String(bytes, Charsets.UTF_8)) as? JsonObject
            ?: throw IllegalStateException("account-session-envelope")
        fun text(name: String): String? = (json[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        fun required(name: String): String = text(name) ?: throw IllegalStateException("account-session-envelope")
        val record = AccountSessionSecretRecord(
            schemaVersion = (json["schemaVersion"] as? JsonPrimitive)?.intOrNull
                ?: throw IllegalStateException("account-session-envelope"),
            providerId = required("providerId"),
            accountId = required("accountId"),
            sessionId = required("sessionId"),
            refreshCredential = required("refreshCredential"),
            issuedAt = required("issuedAt"),
            refreshAfter = if (json["refreshAfter"] is JsonNull) null else required("refreshAfter"),
            expiresAt = required("expiresAt"),
            updatedAt = required("updatedAt"),
        )
        AccountRecordValidator.validateSessionRecord(record)
        return record
    }

    /** Encrypts bytes under the Keystore key and stores the envelope; throws when it was not written. */
    fun encryptAndStore(key: String, bytes: ByteArray) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, envelopeKey())
        val envelope = Base64.getEncoder().encodeToString(cipher.iv) + "." +
            Base64.getEncoder().encodeToString(cipher.doFinal(bytes))
        if (!preferences.edit().putString(key, envelope).commit()) {
            throw IllegalStateException("Unable to store ARC account envelope")
        }
    }

    /** The decrypted bytes of the envelope under key, or null when none is stored. */
    fun readRaw(key: String): ByteArray? {
        val envelope = preferences.getString(key, null) ?: return null
        val parts = envelope.split('.')
        if (parts.size != 2) throw IllegalStateException("account-session-envelope")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, envelopeKey(), GCMParameterSpec(128, Base64.getDecoder().decode(parts[0])))
        return cipher.doFinal(Base64.getDecoder().decode(parts[1]))
    }

    private fun envelopeKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)
            ?: KeyGenerator.getInstance("AES", "AndroidKeyStore").apply {
                init(
                    KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build(),
                )
            }.generateKey()
    }

    companion object {
        const val SESSION_KEY = "account-session-envelope"
        private const val CHECKPOINT_KEY = "account-directory-checkpoint-envelope"
        private const val PREFERENCES_NAME = "arc-account-session-v1"
        private const val KEY_ALIAS = "arc.controller.account.envelope.v1"
    }
}

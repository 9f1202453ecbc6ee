/*
 * Keeps one Ed25519 device identity for a controller, with its private key encrypted under an
 * AES-GCM key held in the Android Keystore and serialized as a record in private shared
 * preferences or in an account scope handled by the resolver. loadIdentity returns a cached
 * DeviceKeySource, or takes the mutex and calls loadOrCreateIdentity on the IO dispatcher. That
 * call uses the resolver's active record first, then the preferences record (refreshed if needed),
 * and otherwise creates and saves a new one. Every decoded record is validated, and its key pair
 * is checked with a signing probe before use. Scope changes and rotation clear the cache under the
 * same mutex, so the next load reads storage again.
 */
package app.accountidentity

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.account.CryptoCodec
import app.account.CryptoProviders
import app.util.MathUtils
import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import com.obdavan.remote.controller.reminder.ReminderFunctionDispatcher
import com.obdavan.remote.controller.security.StoredIdentityRecord
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Suppress("UNCHECKED_CAST")
class IdentityManager(context: Context) : IdentityRepository {
    private val store = Json { ReminderFunctionDispatcher(21)(this) }
    val prefs = context.applicationContext.getSharedPreferences("arc-controller-identity-v1", Context.MODE_PRIVATE)
    private val mutex = IDENTITY_LOCK
    internal val resolver = IdentityResolver(
        readScoped = IdentityStoreLookup(this, 0) as () -> String?,
        replaceScoped = StoreAction(this, 0) as (String) -> Unit,
        read = IdentityStoreLookup(this, 1) as () -> String,
        storeProvider = IdentityStoreLookup(this, 2) as () -> String,
        identityLookup = StoreAction(this, 1) as (String) -> DeviceIdentityPublic,
        deleteInvalid = StoreAction(this, 2) as (String) -> String,
        identityCodec = store,
    )
    /**
     * Volatile so loadIdentity can read the cache without the lock. Writes happen under the mutex,
     * and the cache is cleared whenever the active scope or key changes.
     */
    @Volatile private var cachedIdentity: DeviceKeySource? = null

    companion object {
        /**
         * Alias of the Keystore AES key that wraps every stored private key. createIdentityRecord
         * generates it the first time, and decodeIdentity throws if it is absent.
         */
        private const val IDENTITY_KEY_ALIAS = "arc.controller.identity.envelope.v1"

        /**
         * One lock for every instance: they share the preferences and the Keystore key, so two instances creating the
         * identity at once would otherwise overwrite each other's record and key.
         */
        private val IDENTITY_LOCK = Mutex()

        /**
         * Signs the UTF-8 bytes of the challenge and returns the signature as Base64. The size is
         * counted in bytes and must run from 1 to 524288 (512*1024) inclusive, so an empty string
         * throws, and multibyte characters count more than once toward the limit.
         */
        fun signPayload(repositoryImpl: IdentityManager, keySource: DeviceKeySource, challenge: String): String {
            val data = challenge.toByteArray(Charsets.UTF_8)
            if (!(1 <= data.size && data.size < 512*1024+1)) throw IllegalArgumentException("invalid-signing-payload-size")
            val signer = CryptoProviders.newEd25519Signature()
            signer.initSign(keySource.privateKey)
            signer.update(data)
            return CryptoCodec.encodeBase64(signer.sign())
        }

        /**
         * Accepts only one identity shape: schema 1, platform android, roles exactly
         * ["controller"], algorithm ed25519, and a device id of device_ followed by 8 to 80
         * letters, digits, underscores or hyphens. Re-encoding the decoded key must give back the
         * same text, so non-canonical Base64 fails. The fingerprint must equal the base64url
         * SHA-256 of the decoded key bytes.
         */
        fun validateIdentity(dip: DeviceIdentityPublic) {
            val publicKeySpki = dip.publicKeySpkiBase64
            if (dip.schemaVersion != 1 || dip.platform != "android") throw IllegalArgumentException("identity-platform")
            if (!Pattern.compile("^device_[A-Za-z0-9_-]{8,80}\$").matcher(dip.deviceId).matches()) throw IllegalArgumentException("identity-id")
            if (dip.roles != listOf("controller") || dip.publicKeyAlgorithm != "ed25519") throw IllegalArgumentException("identity-role")
            val keyBytes = CryptoCodec.decodeBase64(publicKeySpki)
            if (CryptoCodec.encodeBase64(keyBytes) != publicKeySpki) throw IllegalArgumentException("identity-key-encoding")
            if (CryptoCodec.sha256Base64Url(keyBytes) != dip.publicKeyFingerprintSha256) throw IllegalArgumentException("identity-fingerprint")
            // Fails if the key cannot be parsed as an Ed25519 public key
            CryptoCodec.parseEd25519PublicKey(publicKeySpki)
        }
    }

    /**
     * Signing runs on the default dispatcher. loadRecordFor serializes its JSON element and comes
     * through here, so both sign with the same key.
     */
    override suspend fun loadRecord(payload: String): String =
        withContext(Dispatchers.Default) { signPayload(this@IdentityManager, loadIdentity(), payload) }

    /**
     * Returns a copy, so callers never hold the cached instance itself.
     */
    override suspend fun currentDeviceIdentity(): DeviceIdentityPublic = currentAccount()

    /** The current device identity under the first commit's name (its frame: LoadRecordContinuation). */
    suspend fun currentAccount(): DeviceIdentityPublic = loadIdentity().identity.copy()

    override suspend fun loadRecordFor(json: JsonElement): String = loadRecord(CryptoCodec.serializeElement(json))

    suspend fun clearAccountScope(scope: AccountScope) {
        mutex.withLock {
            cachedIdentity = null
            withContext(Dispatchers.IO) { resolver.clear(scope) }
        }
    }

    suspend fun loadIdentity(): DeviceKeySource {
        // Lock-free fast path. The cache is checked again inside the lock, so two concurrent first
        // calls load or create the identity only once.
        cachedIdentity?.let { return it }
        return mutex.withLock {
            cachedIdentity ?: withContext(Dispatchers.IO) { loadOrCreateIdentity() }.also { cachedIdentity = it }
        }
    }

    /**
     * Takes no lock itself. Callers in this class run it under the mutex on the IO dispatcher,
     * because it may generate keys and write preferences. A scoped record from the resolver takes
     * precedence over the preferences record.
     */
    fun loadOrCreateIdentity(): DeviceKeySource {
        val scoped = resolver.activeRecord()
        if (scoped != null) return decodeIdentity(scoped)
        val stored = prefs.getString("identity-record", null)
        if (stored == null) {
            val created = createIdentityRecord()
            saveRecord("identity-record", created)
            return decodeIdentity(created)
        }
        val refreshed = refreshRecord(stored)
        // The record is written back only when refreshRecord returned a different string, so an
        // unchanged identity causes no write.
        if (refreshed != stored) saveRecord("identity-record", refreshed)
        return decodeIdentity(refreshed)
    }

    suspend fun rotateIdentity(): DeviceIdentityPublic {
        val expectedDeviceId: String? = null
        return mutex.withLock {
            val current = cachedIdentity ?: withContext(Dispatchers.IO) { loadOrCreateIdentity() }
            if (expectedDeviceId != null && current.identity.deviceId != expectedDeviceId) {
                throw IllegalStateException("account-identity-selection-changed")
            }
            // The cache is cleared before rotating, so if resolver.rotate throws, the next load
            // reads storage again instead of reusing the previous key.
            cachedIdentity = null
            val rotated = withContext(Dispatchers.IO) { resolver.rotate(current) }
            cachedIdentity = rotated
            rotated.identity.copy()
        }
    }

    /**
     * Clearing the cache makes the next loadIdentity go back through resolver.activeRecord for the
     * newly active scope.
     */
    suspend fun activateAccountScope(scope: AccountScope): AccountScope = switchAccount(scope)

    /** [activateAccountScope] under the first commit's name (its frame: LoadIdentityContinuation). */
    suspend fun switchAccount(scope: AccountScope): AccountScope = mutex.withLock {
        cachedIdentity = null
        withContext(Dispatchers.IO) { resolver.activate(scope) }
    }

    /**
     * Checks the record fields and validateIdentity before any decryption. Decryption uses a
     * 128-bit GCM tag, so a changed IV or ciphertext fails in doFinal. The plaintext is parsed as
     * a PKCS#8 Ed25519 key through Bouncy Castle.
     */
    fun decodeIdentity(serialized: String): DeviceKeySource {
        val record = store.decode(serialized, StoredIdentityRecord.serializer())
        val id = record.identity
        if (record.schemaVersion != 1 || record.privateKeyRef != "controller.identity.ed25519") throw IllegalArgumentException("identity-record")
        if (record.encryptionAlgorithm != "android-keystore-aes-256-gcm") throw IllegalArgumentException("identity-encryption")
        validateIdentity(id)
        val iv = CryptoCodec.decodeBase64(record.ivBase64)
        val ciphertext = CryptoCodec.decodeBase64(record.ciphertextBase64)
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = (keyStore.getKey(IDENTITY_KEY_ALIAS, null) as? SecretKey) ?: throw IllegalStateException("Android Keystore identity envelope key is missing")
        val privateKey = Cipher.getInstance("AES/GCM/NoPadding").let {
            it.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            KeyFactory.getInstance("Ed25519", CryptoProviders.bouncyCastleProvider).generatePrivate(PKCS8EncodedKeySpec(it.doFinal(ciphertext)))
        }
        // Sign a random probe to confirm the decrypted private key matches the stored public key
        val probe = "arc-android-identity-check:${CryptoCodec.generateRandomToken(16)}".toByteArray(Charsets.UTF_8)
        val signature = CryptoProviders.newEd25519Signature().apply { initSign(privateKey); update(probe) }
        val verifier = CryptoProviders.newEd25519Signature().apply { initVerify(CryptoCodec.parseEd25519PublicKey(id.publicKeySpkiBase64)); update(probe) }
        if (!verifier.verify(signature.sign())) throw IllegalArgumentException("identity-key-mismatch")
        return DeviceKeySource(id, privateKey)
    }

    suspend fun createAccountScope(accountId: String): AccountScope = mutex.withLock {
        cachedIdentity = null
        withContext(Dispatchers.IO) { resolver.create(accountId) }
    }

    /**
     * Resolves the scope's identity under the lock but neither reads nor changes the cached
     * default identity.
     */
    suspend fun signerFor(scope: AccountScope): ScopedSigner = mutex.withLock {
        val identity = withContext(Dispatchers.IO) { resolver.identityFor(scope) }
        ScopedSigner(identity, this)
    }

    /**
     * Generates a fresh key pair and builds the public identity with a random device id and
     * matching created and updated times. The Keystore key is reused if it exists; otherwise a
     * 256-bit AES key for GCM without padding is generated.
     */
    fun createIdentityRecord(): String {
        val pair = KeyPairGenerator.getInstance("Ed25519", CryptoProviders.bouncyCastleProvider).generateKeyPair()
        val privatePkcs8 = pair.private.encoded ?: throw IllegalArgumentException("Ed25519 private key is not exportable")
        val publicBytes = pair.public.encoded ?: throw IllegalArgumentException("Ed25519 public key is not exportable")
        val now = CryptoCodec.formatInstant(Instant.now())
        val identity = DeviceIdentityPublic(1, "device_${CryptoCodec.generateRandomToken(16)}", MathUtils.deviceDisplayName(), "android", "1.0.38", listOf("controller"), "ed25519", CryptoCodec.encodeBase64(publicBytes), CryptoCodec.sha256Base64Url(publicBytes), now, now)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = (keyStore.getKey(IDENTITY_KEY_ALIAS, null) as? SecretKey) ?: KeyGenerator.getInstance("AES", "AndroidKeyStore").apply { init(KeyGenParameterSpec.Builder(IDENTITY_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build()) }.generateKey()
        // No IV is passed, so the cipher picks one itself. It is read back through cipher.iv and
        // stored with the ciphertext, because decodeIdentity needs that exact IV.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return store.encode(StoredIdentityRecord.serializer(), StoredIdentityRecord(1, identity, "controller.identity.ed25519", "android-keystore-aes-256-gcm", CryptoCodec.encodeBase64(cipher.iv), CryptoCodec.encodeBase64(cipher.doFinal(privatePkcs8))))
    }

    // Re-encodes the stored record when the display name or app version has changed
    fun refreshRecord(serialized: String): String {
        val record = store.decode(serialized, StoredIdentityRecord.serializer())
        // Decoding first validates the record and runs the key probe, so a broken record throws
        // here rather than being rewritten.
        val current = decodeIdentity(serialized).identity
        val displayName = MathUtils.deviceDisplayName()
        val updatedAt = CryptoCodec.formatInstant(Instant.now())
        // Only the display name, app version and updatedAt can change. For example, a renamed
        // device gets the new name and the current time, and keeps its keys and createdAt.
        val identity = if (current.displayName != displayName || current.appVersion != "1.0.38") {
            current.copy(displayName = displayName, appVersion = "1.0.38", updatedAt = updatedAt)
        } else {
            current
        }
        validateIdentity(identity)
        // Returning the input string itself lets loadOrCreateIdentity see it as unchanged and skip
        // saving.
        if (identity == record.identity) return serialized
        return store.encode(StoredIdentityRecord.serializer(), record.copy(identity = identity))
    }

    fun saveRecord(key: String, value: String) {
        // commit writes synchronously and reports success. Reading the value back also catches a
        // store that accepted the write but holds something else. Either failure throws.
        if (!prefs.edit().putString(key, value).commit() || prefs.getString(key, null) != value) {
            throw IllegalStateException("account-identity-persistence-failed")
        }
    }

    /** Makes sure the preferences hold a current identity record (created or refreshed) and returns it. */
    fun loadOrCreateRecord(): String {
        val stored = prefs.getString("identity-record", null)
            ?: return createIdentityRecord().also { saveRecord("identity-record", it) }
        return refreshRecord(stored).also { if (it != stored) saveRecord("identity-record", it) }
    }

    // Takes the unassigned legacy identity for the scope's account; the scope then owns its entry.
    private suspend fun IdentityResolver.activate(scope: AccountScope): AccountScope {
        AccountSelectionAction(this@IdentityManager, scope, 0).invoke()
        return scope.copy(usesUnassignedLegacy = false)
    }

    private suspend fun IdentityResolver.identityFor(scope: AccountScope): DeviceKeySource =
        AccountSelectionAction(this@IdentityManager, scope, 2).invoke() as DeviceKeySource

    // A fresh key replaces the active slot of the index, or the preferences record when there is no index.
    private fun IdentityResolver.rotate(current: DeviceKeySource): DeviceKeySource {
        val records = readRecords()
        if (records != null && identityLookup(IdentityResolver.resolveCurrentKey(records)).deviceId != current.identity.deviceId) {
            throw IllegalStateException("account-identity-selection-changed")
        }
        val fresh = createIdentityRecord()
        when {
            records == null -> saveRecord("identity-record", fresh)
            records.activeAccountKey in records.accounts ->
                writeRecords(records.copy(accounts = records.accounts + (records.activeAccountKey to fresh)))
            else -> writeRecords(records.copy(unassignedLegacy = fresh))
        }
        return decodeIdentity(fresh)
    }

    private fun <T> Json.decode(text: String, serializer: KSerializer<T>): T = decodeFromString(serializer, text)

    private fun <T> Json.encode(serializer: KSerializer<T>, value: T): String = encodeToString(serializer, value)
}

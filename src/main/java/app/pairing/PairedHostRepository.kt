/*
 * Keeps the paired hosts as one JSON document in app-private shared preferences and serves that
 * list through the PairingStore calls. Each public call takes the same mutex and reads the stored
 * document through readHosts. readHosts validates the registry and keeps the raw string with its
 * parsed list, so an unchanged string is not decoded twice. registerHost and updateHost then
 * rewrite the whole list with writeHosts inside that lock, so their read-modify-write steps never
 * interleave within one instance. A stored registry that fails validation makes every call throw
 * IllegalArgumentException.
 */
package app.pairing

import android.app.Application
import app.account.CapabilityPolicy
import app.account.CryptoCodec
import app.storage.PreferenceStore
import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import com.obdavan.remote.controller.trust.PairedHost
import com.obdavan.remote.controller.trust.PairedHostCollection
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class PairedHostRepository(application: Application) : PairingStore {
    /**
     * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
     */
    private val preferences = PreferenceStore(
        application.applicationContext.getSharedPreferences(SharedPrefsName, 0)
    )
    /**
     * With explicitNulls off, null optional fields are left out of the stored JSON instead of
     * being written as null.
     */
    private val serializer: Json = Json { explicitNulls = false }
    private val mutex = Mutex()
    /**
     * Raw string that cachedHosts was parsed from; readHosts compares the current stored string
     * against it before decoding again.
     */
    private var cachedJson: String? = null
    private var cachedHosts: List<PairedHost> = emptyList()
    /**
     * Set only after a successful readHosts; until then loadHosts always goes through readHosts.
     */
    @Volatile private var cacheLoaded = false

    override suspend fun loadHosts(): List<PairedHost> =
        mutex.withLock {
            // The stored string is read again on every call and must still equal the cached one,
            // so a change written elsewhere is still noticed.
            if (cacheLoaded &&
                preferences.prefs.getString(PairedHostsKey, null)?.let { it == cachedJson } == true
            ) {
                // Callers get copies rather than the cached instances; data class copy is shallow,
                // so nested lists are shared.
                return@withLock cachedHosts.map { it.copy() }
            }
            val loaded = withContext(Dispatchers.IO) {
                readHosts(this@PairedHostRepository)
            }
            cacheLoaded = true
            loaded
        }

    /**
     * Takes the mutex through loadHosts, and Mutex is not reentrant, so this must not be called
     * while the lock is already held.
     */
    override suspend fun findHost(deviceId: String): PairedHost? =
        loadHosts().firstOrNull { it.deviceId == deviceId }

    override suspend fun registerHost(
        device: DeviceIdentityPublic,
        allowedCapabilities: List<String>,
        accountId: String,
    ): PairedHost =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // Reading first also validates the stored registry, so a corrupt registry blocks
                // pairing before the new device is checked.
                val hosts = readHosts(this@PairedHostRepository).toMutableList()
                validateDeviceIdentity(device)
                validateAccountId(accountId)
                val index = hosts.indexOfFirst { it.deviceId == device.deviceId }
                val pairedAt = CryptoCodec.formatInstant(Instant.now(Clock.systemUTC()))
                // Trust state and transports are fixed, so re-pairing a revoked host makes it
                // trusted again; fields not passed here take constructor defaults instead of the
                // old entry's values.
                val nextHost = PairedHost(
                    ownerAccountId = accountId,
                    deviceId = device.deviceId,
                    displayName = device.displayName,
                    platform = device.platform,
                    publicKeySpkiBase64 = device.publicKeySpkiBase64,
                    publicKeyFingerprintSha256 = device.publicKeyFingerprintSha256,
                    pairedAt = pairedAt,
                    trustState = "trusted",
                    allowedTransports = listOf("lan", "relay"),
                    grantedCapabilities =
                        CapabilityPolicy.filterKnownCapabilities(allowedCapabilities),
                )
                // Re-pairing replaces the existing entry in place; new hosts are appended.
                if (index >= 0) {
                    hosts[index] = nextHost
                } else {
                    hosts.add(nextHost)
                }
                // commit writes synchronously and writeHosts throws on failure, so nextHost is
                // returned only once the list is saved.
                writeHosts(preferences, serializer, hosts)
                nextHost
            }
        }

    override suspend fun updateHost(
        deviceId: String,
        requiredTrustState: Boolean,
        update: (PairedHost) -> PairedHost,
    ): PairedHost =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val hosts = readHosts(this@PairedHostRepository).toMutableList()
                // Ids are "device_" plus 8 to 80 letters, digits, underscores or hyphens:
                // "device_ab12cd34" passes, "device_ab12" fails.
                require(Regex("^device_[A-Za-z0-9_-]{8,80}$").matches(deviceId)) { "host-id" }
                // With requiredTrustState true, a revoked entry counts as absent and the call
                // fails with paired-host-required.
                val index =
                    hosts.indexOfFirst { host ->
                        host.deviceId == deviceId &&
                            (!requiredTrustState || host.trustState == "trusted")
                    }
                require(index >= 0) { "paired-host-required" }
                // The caller's function runs inside the lock; if it throws, writeHosts is never
                // reached and the stored list stays unchanged.
                val updated = update(hosts[index])
                // The id is the lookup key, so an update may not move the entry to another device.
                require(updated.deviceId == deviceId) { "paired-host-id-change" }
                hosts[index] = updated
                writeHosts(preferences, serializer, hosts)
                updated
            }
        }

    companion object {
        const val SharedPrefsName: String = "arc-controller-trust-v1"
        const val PairedHostsKey: String = "paired-hosts"

        private fun readHosts(repository: PairedHostRepository): List<PairedHost> {
            val json = repository.preferences.prefs.getString(PairedHostsKey, null)
                ?: run {
                    repository.cachedJson = null
                    repository.cachedHosts = emptyList()
                    return emptyList()
                }
            // Same string as the last successful parse: return the cached list without decoding or
            // checking again.
            if (json == repository.cachedJson) return repository.cachedHosts
            val value = repository.serializer.decodeFromString(PairedHostCollection.serializer(), json)
            // Only schema versions 1 and 2 are accepted, with at most 2200 entries.
            require(
                value.schemaVersion in 1 until 3 &&
                    value.items.size <= 2200
            ) { "paired-host-registry" }
            // The set is smaller than the list exactly when some device id repeats.
            require(value.items.map { it.deviceId }.toSet().size == value.items.size) {
                "paired-host-duplicate"
            }
            value.items.forEach(::validatePairedHost)
            // Capabilities pass through the same filter registerHost applies; the stored JSON
            // itself is not rewritten here.
            val normalized = value.items.map { host ->
                host.copy(grantedCapabilities = CapabilityPolicy.filterKnownCapabilities(host.grantedCapabilities))
            }
            // The cache changes only after every check passes, so a rejected string is parsed and
            // checked again on each read.
            repository.cachedJson = json
            repository.cachedHosts = normalized
            return normalized
        }

        private fun writeHosts(
            preferences: PreferenceStore,
            serializer: Json,
            hosts: List<PairedHost>,
        ) {
            // The whole list is stored as schema version 2, so a version 1 registry is rewritten
            // as 2; the cache is left alone, and the next read parses and validates the saved
            // string.
            val saved = preferences.prefs.edit()
                .putString(PairedHostsKey, serializer.encodeToString(
                    PairedHostCollection.serializer(),
                    PairedHostCollection(schemaVersion = 2, items = hosts),
                ))
                .commit()
            require(saved) { "paired-host-save" }
        }

        private fun validateDeviceIdentity(device: DeviceIdentityPublic) {
            require(
                device.schemaVersion == 1 && device.platform in PLATFORMS
            ) { "host-platform" }
            require(
                "host" in device.roles && device.publicKeyAlgorithm == "ed25519"
            ) { "host-role" }
            require(Regex("^device_[A-Za-z0-9_-]{8,80}$").matches(device.deviceId)) { "host-id" }
            val publicKey = CryptoCodec.decodeBase64(device.publicKeySpkiBase64)
            // Decoding and re-encoding must give back the same text, which rejects other Base64
            // spellings of the same key bytes.
            require(CryptoCodec.encodeBase64(publicKey) == device.publicKeySpkiBase64) {
                "host-key-encoding"
            }
            // The fingerprint is the URL-safe Base64 SHA-256 of the decoded key bytes, not of the
            // Base64 text.
            require(
                CryptoCodec.sha256Base64Url(publicKey) == device.publicKeyFingerprintSha256
            ) { "host-fingerprint" }
            // The parsed key is discarded; the call matters only for what it rejects.
            CryptoCodec.parseEd25519PublicKey(device.publicKeySpkiBase64)
        }

        private fun validateAccountId(value: String) {
            require(Regex("^account_[A-Za-z0-9_-]{8,80}$").matches(value)) {
                "paired-host-owner-account"
            }
        }

        private fun validatePairedHost(host: PairedHost) {
            // A host with no owner passes; an owner id must be "account_" plus 8 to 80 allowed
            // characters.
            host.ownerAccountId?.let(::validateAccountId)
            require(host.trustState in setOf("trusted", "revoked")) { "paired-trust" }
            // distinct() keeps first occurrences in order, so equality fails exactly when an entry
            // repeats.
            require(host.allowedTransports.distinct() == host.allowedTransports) {
                "paired-transports"
            }
            host.allowedTransports.forEach { transport ->
                require(transport in setOf("lan", "relay")) { "paired-transport" }
            }
            require(host.grantedCapabilities.distinct() == host.grantedCapabilities) {
                "paired-capabilities"
            }
            host.grantedCapabilities.forEach { capability ->
                require(capability in CAPABILITIES) { "paired-capability" }
            }
            // Stored hosts are wrapped in a host-role identity so they face the same id, platform,
            // key-encoding and fingerprint checks as a newly paired device.
            validateDeviceIdentity(
                DeviceIdentityPublic(
                    schemaVersion = 1,
                    deviceId = host.deviceId,
                    displayName = host.displayName,
                    platform = host.platform,
                    appVersion = "paired",
                    roles = listOf("host"),
                    publicKeyAlgorithm = "ed25519",
                    publicKeySpkiBase64 = host.publicKeySpkiBase64,
                    publicKeyFingerprintSha256 = host.publicKeyFingerprintSha256,
                    createdAt = host.pairedAt,
                    updatedAt = host.pairedAt,
                )
            )
        }

        private val PLATFORMS = setOf("windows", "macos", "linux", "unknown")
        private val CAPABILITIES = CapabilityPolicy.allCapabilities
    }
}

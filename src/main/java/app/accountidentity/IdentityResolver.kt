/*
 * Keeps a JSON index that maps account keys to identity keys and holds one unassigned legacy
 * identity, stored through injected callbacks. Every read goes through readRecords, which rejects
 * malformed or duplicated indexes. Every write goes through writeRecords, which confirms it by
 * reading back. A selection from create must pass validateSelection before callers change the
 * index.
 */
package app.accountidentity

import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import com.obdavan.remote.controller.security.AccountIdentityRecords
import java.security.MessageDigest
import kotlinx.serialization.json.Json

internal class IdentityResolver(
    private val readScoped: () -> String?,
    private val replaceScoped: (String) -> Unit,
    private val read: () -> String,
    val storeProvider: () -> String,
    val identityLookup: (String) -> DeviceIdentityPublic,
    private val deleteInvalid: (String) -> String,
    private val identityCodec: Json,
) {
    /**
     * Returns null without an index. Otherwise the current key goes through deleteInvalid, and a
     * changed result is written back into the slot it was read from.
     */
    fun communalOwnerKey(): String? {
        val records = readRecords() ?: return null
        val currentOwnerKey = records.activeAccountKey
        val owners = records.accounts
        val current = resolveCurrentKey(records)
        val normalized = deleteInvalid(current)
        if (normalized != current) {
            writeRecords(
                if (currentOwnerKey in owners) {
                    records.copy(accounts = owners + (currentOwnerKey to normalized))
                } else {
                    records.copy(unassignedLegacy = normalized)
                },
            )
        }
        return normalized
    }

    /**
     * Fails unless three things still match: the active account, its resolved deviceId, and
     * whether it lacks its own entry. For example, once the legacy identity is assigned, a
     * selection with usesUnassignedLegacy true is rejected.
     */
    fun validateSelection(expected: ControllerAccountSelection): AccountIdentityRecords {
        val records = readRecords() ?: throw IllegalStateException("account-identity-selection-changed")
        val status = records.activeAccountKey == expected.accountKey &&
            identityLookup(resolveCurrentKey(records)).deviceId == expected.identity.deviceId &&
            (expected.accountKey !in records.accounts) == expected.usesUnassignedLegacy
        if (!status) throw IllegalStateException("account-identity-selection-changed")
        return records
    }

    fun readRecords(): AccountIdentityRecords? {
        val raw = readScoped() ?: return null
        if (raw.toByteArray(Charsets.UTF_8).size > 262144) throw IllegalStateException("account-identity-index-invalid")
        val records = identityCodec.decodeFromString(AccountIdentityRecords.serializer(), raw)
        val accounts = records.accounts
        val validIndex = records.schemaVersion == 1 &&
            accounts.size <= 64 &&
            (accounts.keys + records.activeAccountKey).all { Regex("[0-9a-f]{64}").matches(it) }
        if (!validIndex) throw IllegalStateException("account-identity-index-invalid")
        // Called only so that it throws when neither the active entry nor a legacy identity
        // exists.
        resolveCurrentKey(records)
        val owned = accounts.values + listOfNotNull(records.unassignedLegacy)
        val identities = owned.map(identityLookup)
        // No two owned identities, counting the accounts and the legacy one, may share a deviceId
        // or a fingerprint.
        if (identities.map { it.deviceId }.distinct().size != identities.size ||
            identities.map { it.publicKeyFingerprintSha256 }.distinct().size != identities.size
        ) throw IllegalStateException("account-identity-index-duplicate")
        return records
    }

    fun writeRecords(records: AccountIdentityRecords) {
        val raw = identityCodec.encodeToString(AccountIdentityRecords.serializer(), records)
        replaceScoped(raw)
        // Fails on any difference, but the replaced value is not restored.
        if (readScoped() != raw) throw IllegalStateException("account-identity-persistence-failed")
    }

    /** The active account's record (normalized), or null while there is no index. */
    fun activeRecord(): String? = communalOwnerKey()

    /**
     * Selects the account: its key is the lowercase hex SHA-256 of "codow-controller-account-v1:" + the id. A new
     * account gets a fresh identity only when no legacy identity waits to be assigned; at most 64 accounts.
     */
    fun create(accountId: String): ControllerAccountSelection {
        // Rejects empty ids, ids over 256 UTF-8 bytes, and control characters below space or DEL.
        if (accountId.isEmpty() || accountId.toByteArray(Charsets.UTF_8).size > 256 || accountId.any { it < ' ' || it == '\u007f' }) {
            throw IllegalArgumentException("account-identity-invalid-account")
        }
        val accountKey = MessageDigest.getInstance("SHA-256")
            .digest(("codow-controller-account-v1:" + accountId).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // With no index yet, a new one starts with the legacy identity from read() and no
        // accounts, so the first account resolves to that legacy identity.
        var records = readRecords() ?: AccountIdentityRecords(1, accountKey, read(), emptyMap())
        if (accountKey !in records.accounts) {
            if (records.accounts.size >= 64) throw IllegalStateException("account-identity-capacity-reached")
            // While a legacy identity waits, a new account gets no entry and resolves to that
            // identity.
            if (records.unassignedLegacy == null) records = records.copy(accounts = records.accounts + (accountKey to storeProvider()))
        }
        val selected = records.copy(activeAccountKey = accountKey)
        writeRecords(selected)
        return ControllerAccountSelection(accountKey, identityLookup(resolveCurrentKey(selected)), accountKey !in selected.accounts)
    }

    /** Drops the scope's account entry from the index, after checking that it is still the selected one. */
    fun clear(scope: ControllerAccountSelection) {
        val records = validateSelection(scope)
        // An account without its own entry has nothing to drop, so nothing is written.
        val key = records.accounts[scope.accountKey] ?: return
        // The dropped key becomes the unassigned legacy identity when that slot is free, so the index stays readable.
        writeRecords(records.copy(accounts = records.accounts - scope.accountKey, unassignedLegacy = records.unassignedLegacy ?: key))
    }

    companion object {
        /**
         * Prefers the active account's own entry and falls back to the legacy identity.
         */
        fun resolveCurrentKey(records: AccountIdentityRecords): String =
            records.accounts[records.activeAccountKey] ?: records.unassignedLegacy ?: throw IllegalStateException("account-identity-index-invalid")
    }
}

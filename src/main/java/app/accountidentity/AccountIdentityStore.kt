package app.accountidentity

/** An account's claimable identity: regenerable when its key may be replaced after the service refused a claim. */
data class AccountIdentityRecord(
    val accountId: String,
    val deviceId: String,
    val regenerable: Boolean,
)

/** Per-account device identities that AccountServiceClient claims devices with. */
interface AccountIdentityStore {
    suspend fun loadRecord(accountId: String): AccountIdentityRecord

    suspend fun identityFor(record: AccountIdentityRecord): IdentityRepository

    suspend fun regenerate(record: AccountIdentityRecord): AccountIdentityRecord

    suspend fun markClaimed(record: AccountIdentityRecord)
}

/**
 * The account identities IdentityManager keeps: selecting an account picks its scope. A record still on the shared
 * legacy identity is regenerable (the account then gets a fresh key), and a successful claim assigns that identity
 * to the account.
 */
class AccountIdentities(private val identities: IdentityManager) : AccountIdentityStore {
    override suspend fun loadRecord(accountId: String): AccountIdentityRecord =
        identities.createAccountScope(accountId).toRecord(accountId)

    override suspend fun identityFor(record: AccountIdentityRecord): IdentityRepository = identities.signerFor(scopeOf(record))

    override suspend fun regenerate(record: AccountIdentityRecord): AccountIdentityRecord =
        identities.createAccountIdentity(scopeOf(record)).toRecord(record.accountId)

    override suspend fun markClaimed(record: AccountIdentityRecord) {
        val scope = scopeOf(record)
        if (scope.usesUnassignedLegacy) identities.activateAccountScope(scope)
    }

    // The record must still name the identity the account's scope resolves to.
    private suspend fun scopeOf(record: AccountIdentityRecord): AccountScope {
        val scope = identities.createAccountScope(record.accountId)
        if (scope.identity.deviceId != record.deviceId) throw IllegalStateException("account-identity-selection-changed")
        return scope
    }

    private fun AccountScope.toRecord(accountId: String) = AccountIdentityRecord(accountId, identity.deviceId, usesUnassignedLegacy)
}

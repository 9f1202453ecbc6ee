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

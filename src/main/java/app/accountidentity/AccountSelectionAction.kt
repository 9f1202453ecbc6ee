/*
 * Runs one of three operations on an earlier account selection, chosen by kind. Each first rereads
 * the index through validateSelection, so a selection that no longer matches the stored state
 * fails with account-identity-selection-changed before anything is written.
 */
package app.accountidentity

// 0 assigns the unassigned legacy identity to the account, 1 creates a new identity for it,
// anything else resolves the identity currently selected.
internal class AccountSelectionAction(
    private val store: IdentityManager,
    private val selection: ControllerAccountSelection,
    private val kind: Int,
) {
    suspend operator fun invoke(): Any = with(selection) {
        when (kind) {
            // Gives the waiting legacy identity to this account and empties the legacy slot.
            // requireNotNull fails when no legacy identity waits, and an account that already has
            // its own entry is left unchanged.
            0 ->
                with(store.resolver) {
                    val records = validateSelection(selection)
                    val accounts = records.accounts
                    if (accountKey !in accounts) {
                        writeRecords(
                            records.copy(
                                unassignedLegacy = null,
                                accounts = accounts + (accountKey to requireNotNull(records.unassignedLegacy)),
                            ),
                        )
                    }
                }

            1 ->
                with(store.resolver) {
                    val records = validateSelection(selection)
                    val accounts = records.accounts
                    // Only a selection still resolving to the legacy identity may get a fresh one,
                    // within the same 64-account cap that create uses.
                    check(usesUnassignedLegacy && accountKey !in accounts) { "account-identity-selection-changed" }
                    if (accounts.size >= 64) throw IllegalStateException("account-identity-capacity-reached")
                    val fresh = storeProvider()
                    val expected = records.copy(accounts = accounts + (accountKey to fresh))
                    writeRecords(expected)
                    // The active key equals accountKey, so the returned selection resolves to the
                    // fresh identity.
                    ControllerAccountSelection(
                        accountKey = accountKey,
                        identity = identityLookup(IdentityResolver.resolveCurrentKey(expected)),
                        usesUnassignedLegacy = false,
                    )
                }

            else -> store.decodeIdentity(IdentityResolver.resolveCurrentKey(store.resolver.validateSelection(selection)))
        }
    }
}

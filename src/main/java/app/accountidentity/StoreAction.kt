package app.accountidentity

// 0 persists the encoded index, 1 normalizes a key, anything else looks up the identity for a key.
internal class StoreAction(private val store: IdentityManager, private val kind: Int) : (String) -> Any {
    /**
     * kind is fixed per instance, so each instance always takes the same branch.
     */
    override fun invoke(input: String): Any = when (kind) {
        0 -> {
            store.saveRecord("account-identities-v1", input)
            Unit
        }
        1 -> store.decodeIdentity(input).identity
        else -> store.refreshRecord(input)
    }
}

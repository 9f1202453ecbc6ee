/*
 * Holds one snapshot of an account deletion request as plain strings and flags, with value
 * equality over all seven constructor fields and a scheduled flag derived from state.
 */
package account

class AccountDeletionStatus(
    val requestId: String,
    val state: String,
    val requestedAt: String,
    val executeAfter: String,
    val cancellable: Boolean,
    val completedAt: String?,
    val lastFailureCode: String?,
) {
    /** Whether the deletion waits for its execution time ("scheduled"), rather than being under way at a provider or locally. */
    val scheduled: Boolean get() = state == "scheduled"

    override fun equals(other: Any?): Boolean = this === other ||
        other is AccountDeletionStatus &&
        requestId == other.requestId &&
        state == other.state &&
        requestedAt == other.requestedAt &&
        executeAfter == other.executeAfter &&
        cancellable == other.cancellable &&
        completedAt == other.completedAt &&
        lastFailureCode == other.lastFailureCode

    /**
     * Folds the seven fields in declaration order with multiplier 31, in step with equals so equal
     * statuses hash alike; a null completedAt or lastFailureCode contributes 0 through Kotlin's
     * nullable hashCode.
     */
    override fun hashCode(): Int {
        var result = requestId.hashCode()
        result = result * 31 + state.hashCode()
        result = result * 31 + requestedAt.hashCode()
        result = result * 31 + executeAfter.hashCode()
        result = result * 31 + cancellable.hashCode()
        result = result * 31 + completedAt.hashCode()
        result = result * 31 + lastFailureCode.hashCode()
        return result
    }

    override fun toString(): String =
        "ManagedAccountDeletionStatus(requestId=$requestId, state=$state, " +
            "requestedAt=$requestedAt, executeAfter=$executeAfter, " +
            "cancellable=$cancellable, completedAt=$completedAt, " +
            "lastFailureCode=$lastFailureCode)"
}

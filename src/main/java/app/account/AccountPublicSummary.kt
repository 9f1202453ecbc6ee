/*
 * Serializable pair of an account's id and its display name.
 */
package app.account

@kotlinx.serialization.Serializable
data class AccountPublicSummary(
    val accountId: String,
    val displayName: String,
)

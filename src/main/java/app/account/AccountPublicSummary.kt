package app.account

/**
 * Only the account id and display name, with no credentials or devices.
 */
internal data class AccountPublicSummary(
    val accountId: String,
    val displayName: String,
)

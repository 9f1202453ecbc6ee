/*
 * Holds an account device's selection status, its observation time and an optional expiry.
 */
package app.account

data class AccountDevicePresence(
    val status: AccountSelection,
    val observedAt: String,
    val expiresAt: String?
)

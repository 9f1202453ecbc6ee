/*
 * Holds when a device was removed and the display name of whoever removed it.
 */
package account

data class AccountDeviceRemovalNotice(
    val removedAt: String,
    val byDisplayName: String
)

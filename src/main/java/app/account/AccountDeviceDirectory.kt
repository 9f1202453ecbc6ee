package app.account

/**
 * Device list equality depends on order, so the same devices in another order make two
 * directories unequal and usually change the hash.
 */
data class AccountDeviceDirectory(
    val schemaVersion: Int,
    val accountId: String,
    val revision: Long,
    val generatedAt: String,
    val devices: List<AccountDeviceDirectoryEntry>,
)

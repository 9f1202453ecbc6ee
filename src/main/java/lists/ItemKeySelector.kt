package lists

import app.account.AccountDeviceDirectoryEntry

/** The lazy-list key of an item; [kind] 7 keys a host of the account's directory by its device id. */
class ItemKeySelector(private val kind: Int) : (Any?) -> Any {
    override fun invoke(item: Any?): Any = when (kind) {
        7 -> (item as AccountDeviceDirectoryEntry).deviceId
        else -> throw IllegalArgumentException("ItemKeySelector kind $kind")
    }
}

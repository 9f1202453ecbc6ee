package account

import java.util.ArrayList

/**
 * records is a mutable ArrayList, and equality compares its elements in order.
 */
data class ConnectionRecordsPage(
    val generatedAt: String,
    val planTier: String,
    val visibleDays: Int,
    val records: ArrayList<ConnectionRecordView>,
    val nextCursor: String?,
)

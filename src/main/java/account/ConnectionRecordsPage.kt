package account


/**
 * Equality compares the records in order.
 */
data class ConnectionRecordsPage(
    val generatedAt: String,
    val planTier: String,
    val visibleDays: Int,
    val records: List<ConnectionRecordView>,
    val nextCursor: String?,
)

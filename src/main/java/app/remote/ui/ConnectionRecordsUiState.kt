/*
 * Immutable snapshot of the connection-records screen. Its defaults describe a screen that has
 * loaded nothing, has no cursor for further pages and shows no detail.
 */
package app.remote.ui

import account.ConnectionRecordView

data class ConnectionRecordsUiState(
    val filter: ConnectionRecordsFilter = ConnectionRecordsFilter(),
    val records: List<ConnectionRecordView> = emptyList(),
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val failed: Boolean = false,
    val nextCursor: String? = null,
    val visibleDays: Int? = null,
    val detail: ConnectionRecordView? = null,
    val generation: Long = 0L,
)

/*
 * Groups one day's connection records under a date and title.
 */
package app.remote.ui

import account.ConnectionRecordView
import java.time.LocalDate

internal data class ConnectionRecordDay(
    val date: LocalDate,
    val title: LabelProvider,
    val records: List<ConnectionRecordView>,
)

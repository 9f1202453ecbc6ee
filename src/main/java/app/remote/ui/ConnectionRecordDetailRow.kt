/*
 * Pairs a resource label with a value for one detail row.
 */
package app.remote.ui

internal data class ConnectionRecordDetailRow(
    val label: ResourceString,
    val value: LabelProvider,
)

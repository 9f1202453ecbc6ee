/*
 * Pairs a device id with the display name shown for one entry in the connection-record filter.
 */
package app.remote.ui

data class ConnectionRecordFilterOption(
    val deviceId: String,
    val name: String
)

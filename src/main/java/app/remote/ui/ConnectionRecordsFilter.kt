/*
 * Holds optional host and controller id and name criteria; every field defaults to null.
 */
package app.remote.ui

data class ConnectionRecordsFilter(
    val hostDeviceId: String? = null,
    val hostName: String? = null,
    val controllerDeviceId: String? = null,
    val controllerName: String? = null,
)

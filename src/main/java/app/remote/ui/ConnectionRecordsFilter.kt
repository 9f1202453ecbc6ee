package app.remote.ui

/**
 * As a data class, two filters with equal field values compare equal.
 */
data class ConnectionRecordsFilter(
    val hostDeviceId: String?,
    val hostName: String?,
    val controllerDeviceId: String?,
    val controllerName: String?,
)

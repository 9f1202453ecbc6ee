package app.remote.ui

/**
 * activeDeviceId may be null.
 */
data class TvCatalog(
    val devices: List<TvDevice>,
    val activeDeviceId: String?,
    val state: String
)

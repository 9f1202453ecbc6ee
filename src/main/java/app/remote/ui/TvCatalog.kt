package app.remote.ui

/**
 * active may be null.
 */
data class TvCatalog(
    val devices: List<TvDevice>,
    val active: String?,
    val state: String
)

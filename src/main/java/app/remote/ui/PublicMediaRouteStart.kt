package app.remote.ui

/**
 * Plain value holder. Equality compares the source list and both flags.
 */
data class PublicMediaRouteStart(
    val sources: List<MediaSourceDto>,
    val bypassEnabled: Boolean,
    val usedSystemFallback: Boolean
)

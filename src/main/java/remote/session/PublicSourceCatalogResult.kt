package remote.session

/**
 * Holds the source list together with its truncated flag.
 */
internal data class PublicSourceCatalogResult(
    val sources: List<DesktopSource>,
    val truncated: Boolean,
)

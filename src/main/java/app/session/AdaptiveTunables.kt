package app.session

/**
 * Data class equality compares both maps by content, so the insertion order of scalars does not
 * affect equality.
 */
internal data class SessionAdaptiveTunables(
    private val scalars: LinkedHashMap<String, Any>,
    private val levelBitratesKbps: Map<String, Any>
)

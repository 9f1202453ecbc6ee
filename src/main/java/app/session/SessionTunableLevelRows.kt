package app.session

/**
 * Data class equality compares both row lists element by element.
 */
internal data class SessionTunableLevelRows(
    val fps30: List<OverrideRow>,
    val fps60: List<OverrideRow>,
)

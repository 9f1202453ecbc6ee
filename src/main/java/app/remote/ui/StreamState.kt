package app.remote.ui

/**
 * Stream UI state.
 */
internal data class StreamState(
    val phase: StreamPhase = StreamPhase.IDLE,
    val popSettled: Boolean = true,
    val pictureArrived: Boolean = false,
) {
    /** Whether the popup state has settled. */
    val isPopSettled: Boolean get() = popSettled

    /**
     * True while the stream is opening or connecting.
     */
    val isConnecting: Boolean get() = phase == StreamPhase.OPENING || phase == StreamPhase.CONNECTING

    /**
     * Prints the class as "State" and lists all three fields, so the label differs from the class
     * name.
     */
    override fun toString(): String =
        "State(phase=$phase, popSettled=$popSettled, pictureArrived=$pictureArrived)"
}

package app.remote.ui

/** Where a stream is in its life; [StreamState] starts IDLE and is connecting while OPENING or CONNECTING. */
internal enum class StreamPhase {
    IDLE,
    OPENING,
    CONNECTING,
}

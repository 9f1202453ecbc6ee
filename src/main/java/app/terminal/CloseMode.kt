package app.terminal

/** What leaving the terminal screen does: DETACH keeps the shell running on the host, CLOSE ends it. */
enum class CloseMode {
    DETACH,
    CLOSE,
}

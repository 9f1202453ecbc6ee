package app.terminal

/** Phase of the terminal session as the host reports it. */
enum class SessionStatus {
    IDLE,
    IN_USE,
    EXITED,
    CLOSED,
}

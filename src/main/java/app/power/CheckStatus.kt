package app.power

/** Result of asking the host whether it can restart or shut down. */
enum class CheckStatus {
    IDLE,
    CHECKING,
    AVAILABLE,
    UNSUPPORTED,
    CHECK_FAILED,
}

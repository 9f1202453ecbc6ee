package app.net

/** Why the port preview is not showing a page. */
enum class ConnectionStatus {
    DISABLED,
    UNAVAILABLE,
    UPDATE_REQUIRED,
    REPLACED,
    QUOTA_EXHAUSTED,
    NOT_RESPONDING,
}

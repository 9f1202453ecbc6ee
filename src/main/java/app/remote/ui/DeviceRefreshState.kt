package app.remote.ui

/** How the last device refresh ended: it succeeded, failed (or timed out) or was cancelled. */
enum class DeviceRefreshState {
    SUCCEEDED,
    FAILED,
    CANCELLED,
}

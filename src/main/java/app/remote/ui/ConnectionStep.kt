package app.remote.ui

/**
 * The view a live connection shows: the remote screen, or the connection's settings page
 * (ControllerUiState.activeView / connectionInitialView; ViewPolicy allows these two).
 */
enum class ConnectionStep {
    REMOTE,
    SETTINGS,
}

/** ViewPolicy and the remote actions name the same view ConnectionView. */
typealias ConnectionView = ConnectionStep

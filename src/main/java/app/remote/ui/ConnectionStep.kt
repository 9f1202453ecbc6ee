package app.remote.ui

/**
 * The view a connection shows (ControllerUiState.activeView / connectionInitialView). The entry router
 * (ControllerScreen2) picks by ordinal: 0 the remote screen, 4 the settings (the account screen), 1–3 nothing; ViewPolicy
 * lets only REMOTE and SETTINGS through. No first-commit line names ordinals 1–3: their names are a guess from the
 * state's other parts (source selection, file transfer, the message draft).
 */
enum class ConnectionStep {
    REMOTE,
    SOURCES,
    TRANSFER,
    MESSAGE,
    SETTINGS,
}

/** ViewPolicy and the remote actions name the same view ConnectionView. */
typealias ConnectionView = ConnectionStep

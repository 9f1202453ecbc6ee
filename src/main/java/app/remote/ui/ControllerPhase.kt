package app.remote.ui

/**
 * The phase of the controller that a [MobileEntryPresentation] describes. The first commit names only the type; the
 * phases below are a guess from the entry screen's job (connect to a computer).
 */
enum class ControllerPhase {
    IDLE,
    CONNECTING,
    CONNECTED,
    FAILED,
}

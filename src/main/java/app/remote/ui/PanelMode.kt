package app.remote.ui

/**
 * The controller's bottom panel: none, the text input, the PC keys or the app list. Back from KEYS returns to the
 * panel before it (ControllerAction4); the keys and apps buttons toggle their panel with NONE (KeysToggleAction,
 * TaskRunner kind 2). The order of the constants is a guess.
 */
enum class PanelMode {
    NONE,
    INPUT,
    KEYS,
    APPS,
}

/** The panel mode under the name the session effects use (SessionSuspendLambda). */
typealias InputMode = PanelMode

/** The panel mode under the name the apps toggle uses (TaskRunner kind 2). */
typealias AppFilter = PanelMode

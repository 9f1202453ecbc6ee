package app.remote.ui

/** The step a running interaction is at; the interaction signal shows it to the user. */
enum class InteractionStage {
    VERIFYING_LOGIN,
    WAITING_FOR_BROWSER,
    UPDATING_DEVICES,
    ESTABLISHING_CONNECTION,
    SWITCHING_SOURCE,
    LOADING_REMOTE,
    RESTORING_CONNECTION,
    RELEASING_SESSION,
}

package app.remote.ui

/**
 * What the user's ongoing interaction does. The session code names the same values
 * InteractionAction.
 */
enum class InteractionKind {
    PHONE_LOGIN,
    REFRESH_DEVICES,
    CONNECT_DEVICE,
    SWITCH_DEVICE,
    SWITCH_SOURCE,
    LOAD_REMOTE,
    RECONNECT,
    DISCONNECT,
}

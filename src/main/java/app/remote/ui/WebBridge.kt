package app.remote.ui

/**
 * The web page an account screen opens in its in-app viewer (StateUpdateAction stores one, UiCallbackDispatcher
 * kind 16 hands it on with the keyboard hidden): the account deletion page, the privacy policy or the terms.
 */
enum class WebBridge {
    ACCOUNT_DELETION,
    PRIVACY,
    TERMS,
}

package app.remote.ui

/** The account settings sheet's tabs. */
enum class SettingsTab {
    ACCOUNT,
    DEVICES,
}

/** ControllerAction's name for the same tabs. */
typealias RemoteTab = SettingsTab

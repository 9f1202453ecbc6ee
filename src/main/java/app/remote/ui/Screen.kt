package app.remote.ui

/**
 * The settings page on show: the root list or one of its four sub-pages, in the order of their titles in
 * SettingsScreenContent kind 7 (account, general, about, privacy). DispatchFunction kind 9 slides between ROOT and
 * the others.
 */
enum class Screen { ROOT, ACCOUNT, GENERAL, ABOUT, PRIVACY }

package app.remote.ui

/**
 * The remote drawer's pages. StreamScreenContent branches on the ordinal: MAIN shows the media
 * settings, POINTER its info text and SETTINGS the display list, so the order matters.
 */
enum class ScreenPage {
    MAIN,
    POINTER,
    SETTINGS,
}

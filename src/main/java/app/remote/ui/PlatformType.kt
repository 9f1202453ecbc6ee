package app.remote.ui

/** The host's keyboard family: Mac hosts get Mac key labels and layouts, all others the Windows ones. */
enum class PlatformType {
    WINDOWS,
    MAC,
}

package app.remote.ui

/**
 * The window class that the remote screen lays its controller out for (RemoteScreenContent): a separating
 * vertical fold or a window of at least 600 x 600 dp is EXPANDED_FOLD, else the phone's orientation decides.
 */
enum class LayoutMode {
    PHONE_PORTRAIT,
    PHONE_LANDSCAPE,
    EXPANDED_FOLD,
}

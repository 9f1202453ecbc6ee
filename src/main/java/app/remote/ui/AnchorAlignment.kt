package app.remote.ui

/** Where AnchorPositionProvider places a popup in the window. */
enum class AnchorAlignment {
    TopStart,
    CenterStart,
}

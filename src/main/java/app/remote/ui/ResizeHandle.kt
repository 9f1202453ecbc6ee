package app.remote.ui

/**
 * The corner of the remote video's rect that a finger holds while it resizes the rect (RectResizeHandler clears it
 * when the gesture ends). The four corners are a guess: the first commit names no value.
 */
enum class ResizeHandle {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}

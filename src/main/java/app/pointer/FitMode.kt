package app.pointer

/** How the remote video fills the view: FIT shows all of it (letterboxed), FILL covers the view (cropped). */
enum class FitMode {
    FIT,
    FILL,
}

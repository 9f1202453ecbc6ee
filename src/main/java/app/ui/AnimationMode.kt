package app.ui

/** How the intro animation runs: not at all, in full, or as a short fade for reduced motion. */
enum class AnimationMode {
    HIDDEN,
    ANIMATED,
    REDUCED,
}

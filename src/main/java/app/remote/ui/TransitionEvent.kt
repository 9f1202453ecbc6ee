package app.remote.ui

/**
 * The steps of a connection's screen transition that [applyConnectionTransition] reacts to: the
 * first video frame arrived, the attempt failed, a retry started, the back animation finished.
 */
enum class TransitionEvent {
    FIRST_FRAME,
    FAILURE,
    RETRY,
    POP_FINISHED,
}

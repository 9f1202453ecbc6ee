package app.remote.ui

/**
 * How an interaction stands: running, or ended neutral, with success or with failure. The session
 * code names the same values InteractionPhase.
 */
enum class InteractionStatus {
    NEUTRAL,
    RUNNING,
    SUCCESS,
    FAILURE,
}

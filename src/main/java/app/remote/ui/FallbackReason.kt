package app.remote.ui

/** Why a media profile failed to start: the start timed out, or it failed otherwise. */
enum class FallbackReason {
    TIMEOUT,
    FAILURE,
}

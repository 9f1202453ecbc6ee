package remote.session

/** How a traced source switch failed, by the step it failed at. */
enum class KeyInitContinuation {
    CANCELLED,
    PREPARE_FAILED,
    FIRST_FRAME_TIMEOUT,
    FINALIZE_FAILED,
    SESSION_UNCERTAIN,
    UNKNOWN,
}

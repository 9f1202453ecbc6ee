package remote.session

/** Steps of one traced source switch, in the order they are reached. */
enum class SwitchStep {
    PREPARE_REQUEST_SENT,
    HOST_PREPARED,
    FIRST_DECODED_FRAME,
    FINALIZE_CONFIRMED,
    UI_COMMITTED,
}

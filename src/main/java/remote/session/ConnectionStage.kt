package remote.session

/** Milestones of one connection, from the user's tap to the first input acknowledgement, in order. */
enum class ConnectionStage {
    TAP,
    ROUTE_PLANNED,
    ACCOUNT_HOST_AUTHORIZED,
    SIGNAL_SESSION_CREATED,
    TURN_CREDENTIAL_READY,
    KEY_ACCEPTED,
    SOURCE_CATALOG_READY,
    SOURCE_SELECTED,
    CONTROLLER_OFFER_ICE_READY,
    HOST_ANSWER_ARRIVED,
    ICE_DTLS_CONNECTED,
    CONTROL_CHANNEL_OPEN,
    FIRST_DECODED_FRAME,
    FIRST_INPUT_ACK,
}
